package com.lanlelio.tdx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Drives the app as a user does, against the stub server of stubs/, started in this process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    @BeforeClass
    public static void startServer() throws IOException {
        try {
            StubServer.start(8080);
        } catch (BindException e) {
            // the stub server started as the README says is already there
        }
    }

    /** Glide's loads outlive a test: a later one would wait on the earlier one's. */
    @After
    public void stopImageLoads() {
        Glide.tearDown();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("general", 0);
    }

    /** Runs the main looper until the condition holds: the server answers on a background thread. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Holds the app's requests from now on: each runs, on this thread, when the test runs it. */
    static List<Runnable> holdRequests() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    static String toast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String alert() {
        AlertDialog shown = dialog();
        return shown == null ? null : shadowOf(shown).getMessage().toString();
    }

    static void answerYes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Whether the image view shows a loaded picture rather than the placeholder. */
    static boolean loaded(ImageView view) {
        return view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.placeholder;
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The home screen of a visitor who is not logged in. */
    static MainActivity home() {
        MainActivity main = start();
        click(main, R.id.whatBtn);
        click(main, R.id.skipBtn);
        return main;
    }

    /** Builds the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) fail("did not start " + type.getSimpleName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** All texts of the visible views under this one, in order. */
    static String screen(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(screen(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** Pulls to refresh, as the user's swipe does. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The code last mailed to this address, from the stub server's mailbox. */
    static String mail(String email) {
        try (InputStream in = new URL("http://localhost:8080/mail?to=" + email).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JSONObject post(String api, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/api/" + api).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        try (InputStream in = http.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
    }

    /** Logs a user in at the server, names him, and stores the session as Booking does. */
    static String logIn(String email, String name) throws Exception {
        post("otp", "email=" + email);
        JSONObject user = post("otp", "email=" + email + "&otp=" + mail(email)).getJSONObject("data");
        String key = user.getString("apikey");
        post("profile", "apikey=" + key + "&longname=" + name.replace(' ', '+') + "&phone=81234567&institution=ITB");
        prefs().edit().putString("user_id", user.getString("user_id")).putString("token", key)
                .putString("name", name).putString("email", email).putString("phone", "81234567").commit();
        return key;
    }
}
