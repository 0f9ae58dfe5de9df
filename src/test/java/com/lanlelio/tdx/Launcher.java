package com.lanlelio.tdx;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: the manifest's launcher activity, built by Robolectric against the
 * stub server, then prints the texts its screen shows. With -Demail=... (and -Dname=...) the user
 * logs in first.  mvn -q test -Dtest=Launcher [-Demail=ana@example.com -Dname="Ana Putri"]
 */
public class Launcher extends AppDriver {
    @Test
    public void launch() throws Exception {
        if (System.getProperty("email") != null) logIn(System.getProperty("email"), System.getProperty("name", "Visitor"));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanlelio.tdx");
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        long loaded = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > loaded);
        System.out.println("---- " + activity.getClass().getSimpleName() + " shows:\n" + screen(activity.getWindow().getDecorView()));
    }
}
