/*
 * Drives the welcome, onboarding and home screens of MainActivity. The tests cover paging and back
 * through onboarding, filling and refreshing home content from the stub server, and dropping
 * replies that arrive after the page was left. They also cover logging out a stale session, the
 * reply callback's branches, and the merchandise and wallet buttons.
 */
package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class HomeTest extends AppDriver {
    @Test
    public void onboardingPagesOnAndStartsHome() {
        MainActivity main = start();
        click(main, R.id.whatBtn);
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(shown(main, R.id.onboardScreen));
        TabLayout dots = main.findViewById(R.id.tabDots);
        // Three dots for three pages; each next click moves the selection to pages 1 and 2, and on
        // the last page the button reads Start.
        assertEquals(3, dots.getTabCount());
        assertTrue(screen(pager).contains("Discover"));
        for (int page = 1; page <= 2; page++) {
            click(main, R.id.nextBtn);
            assertEquals(page, dots.getSelectedTabPosition());
        }
        assertTrue(screen(pager).contains("Visit"));
        assertEquals("Start", text(main, R.id.nextBtn));
        click(main, R.id.nextBtn);
        assertTrue(shown(main, R.id.homeScreen));
    }

    @Test
    public void skipOpensHomeAtOnce() {
        MainActivity main = start();
        click(main, R.id.whatBtn);
        click(main, R.id.skipBtn);
        assertTrue(shown(main, R.id.homeScreen) && !shown(main, R.id.onboardScreen));
    }

    @Test
    public void backStepsThroughOnboardingToWelcome() {
        MainActivity main = start();
        click(main, R.id.whatBtn);
        click(main, R.id.nextBtn);
        click(main, R.id.nextBtn);
        ViewPager pager = main.findViewById(R.id.pager);
        // Back goes from page 2 to 1, then to 0; one more back shows the welcome screen instead of
        // finishing.
        for (int page = 1; page >= 0; page--) {
            back(main);
            assertEquals(page, pager.getCurrentItem());
        }
        back(main);
        assertTrue(shown(main, R.id.welcomeScreen));
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeContentFillsImagesAndTextsAndRefreshes() throws Exception {
        logIn("home@example.com", "Budi");
        MainActivity main = start();
        // The test expects the other texts to be filled by the time the enterprise title is set.
        waitFor(() -> text(main, R.id.enterpriseTtxt).equals("Enterprise experience"));
        assertEquals("Home experience", text(main, R.id.homeTtxt));
        assertEquals("Smart transport and the connected car", text(main, R.id.mobilityDtxt));
        for (int image : new int[]{R.id.bookingBtn, R.id.merchandiseImg, R.id.cinemaImg, R.id.hallwayImg, R.id.homeEimg})
            waitFor(() -> loaded(main.findViewById(image)));

        // Clearing a title lets the wait see the refresh fill it again.
        type(main, R.id.homeTtxt, "");
        pull(main.findViewById(R.id.swiperefresh));
        waitFor(() -> text(main, R.id.homeTtxt).equals("Home experience"));
    }

    @Test
    public void repliesToAPageLeftMeanwhileAreDropped() throws Exception {
        logIn("slow@example.com", "Sari");
        MainActivity main = start();
        waitFor(() -> text(main, R.id.homeTtxt).equals("Home experience"));
        // Requests from here on run only when the test runs them. The pull queues the first and
        // the notification button the second, which is run only after going back. The home screen
        // must still show afterwards.
        List<Runnable> held = holdRequests();
        pull(main.findViewById(R.id.swiperefresh));
        click(main, R.id.notifBtn);
        held.get(0).run();
        back(main);
        held.get(1).run();
        assertTrue(shown(main, R.id.homeScreen));
    }

    @Test
    public void staleSessionLogsOut() {
        // A token the server does not accept makes the app remove it, finish, and start a new
        // MainActivity on the welcome screen.
        prefs().edit().putString("user_id", "9").putString("token", "stale").commit();
        MainActivity main = start();
        waitFor(() -> !prefs().contains("token"));
        assertTrue(main.isFinishing());
        assertTrue(shown(next(main, MainActivity.class), R.id.welcomeScreen));
    }

    @Test
    public void replyBranches() {
        MainActivity main = home();
        // Calls the reply callback with hand-written replies: status "0" toasts the server's
        // message.
        main.homeFragment.asyncResult.onResultSuccess(0, "{\"status\":\"0\",\"message\":\"Closed today\"}");
        assertEquals("Closed today", toast());
        // An unknown content type "XX" is skipped, while "HE" fills the home title, and no alert
        // appears.
        main.homeFragment.asyncResult.onResultSuccess(0, "{\"status\":\"1\",\"message\":\"\",\"data\":{\"contents\":["
                + "{\"content_type\":\"XX\",\"title\":\"?\",\"content\":\"?\",\"assets\":{}},"
                + "{\"content_type\":\"HE\",\"title\":\"Home\",\"content\":\"Rooms\",\"assets\":{\"asset_url\":\"\"}}]}}");
        assertEquals("Home", text(main, R.id.homeTtxt));
        assertNull(alert());
        // A failed request toasts the connection message.
        main.homeFragment.asyncResult.onResultFail(0, "refused");
        assertEquals("Connection problem, please try again", toast());
    }

    @Test
    public void merchandiseIsComingSoon() {
        MainActivity main = home();
        click(main, R.id.merchandiseBtn);
        assertEquals("Coming soon", toast());
    }

    @Test
    public void walletOpensAppOrStorePage() {
        MainActivity main = home();
        click(main, R.id.tcashBtn);
        // With the wallet app absent, the button opens its store page.
        assertEquals("market://details?id=com.telkom.mwallet", shadowOf(main).getNextStartedActivity().getDataString());

        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        ComponentName wallet = new ComponentName("com.telkom.mwallet", "com.telkom.mwallet.Main");
        // Registering a launcher activity for the package makes the same button start that
        // activity instead.
        packages.addActivityIfNotPresent(wallet);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(wallet, launcher);
        click(main, R.id.tcashBtn);
        assertEquals(wallet, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
