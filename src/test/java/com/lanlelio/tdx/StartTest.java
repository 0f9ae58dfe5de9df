package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppDriver {
    @Test
    public void showsWelcomeScreenWhenNobodyIsLoggedIn() {
        MainActivity main = start();
        assertTrue(shown(main, R.id.welcomeScreen));
        assertEquals("What is TDX?\nAlready registered? Log in\n", screen(main.findViewById(R.id.welcomeScreen)));
    }

    @Test
    public void showsHomeScreenWithGreetingWhenLoggedIn() throws Exception {
        logIn("ana@example.com", "Ana Putri");
        MainActivity main = start();
        assertTrue(shown(main, R.id.homeScreen));
        assertEquals("Hi, Ana", text(main, R.id.welcomeTxt));
        assertTrue(shown(main, R.id.notifBtn) && shown(main, R.id.profileBtn));
    }
}
