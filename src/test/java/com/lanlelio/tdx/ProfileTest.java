package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppDriver {
    static MainActivity openProfile(String email, String name) throws Exception {
        logIn(email, name);
        MainActivity main = start();
        click(main, R.id.profileBtn);
        return main;
    }

    /** Taps the profile picture and picks camera (0) or gallery (1) from its choice. */
    static ShadowActivity.IntentForResult choosePicture(MainActivity main, int item) {
        click(main, R.id.profileImg);
        shadowOf((ShadowAlertDialog.getLatestAlertDialog())).clickOnItem(item);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    @Test
    public void showsAndEditsTheProfile() throws Exception {
        MainActivity main = openProfile("joko@example.com", "Joko Susilo");
        assertEquals("Joko Susilo", text(main, R.id.nameTxt));
        assertEquals("joko@example.com", text(main, R.id.emailTxt));
        waitFor(() -> "ITB".equals(prefs().getString("institution", null)));
        for (int opener : new int[]{R.id.nameTxt, R.id.emailTxt, R.id.editBtn}) {
            click(main, opener);
            assertTrue(shown(main, R.id.editView) && !shown(main, R.id.rootView));
            back(main);
        }
        click(main, R.id.editBtn);
        assertEquals("Joko Susilo", text(main, R.id.fullnameEdit));
        assertEquals("+62", text(main, R.id.countryTxt));
        type(main, R.id.fullnameEdit, "Joko Łukasz");
        ((CheckBox) main.findViewById(R.id.promoChk)).setChecked(true);
        click(main, R.id.saveBtn);
        answerYes();
        waitFor(() -> text(main, R.id.nameTxt).equals("Joko Łukasz"));
        assertTrue(prefs().getBoolean("send_tdx_news", false));
        back(main);
        assertTrue(shown(main, R.id.rootView));
        back(main);
        assertTrue(shown(main, R.id.homeScreen));
    }

    @Test
    public void emptyFieldsAreLeftOutOfASave() throws Exception {
        MainActivity main = openProfile("lina@example.com", "Lina");
        click(main, R.id.editBtn);
        type(main, R.id.phoneEdit, "");
        type(main, R.id.institutionEdit, "UI");
        click(main, R.id.saveBtn);
        answerYes();
        waitFor(() -> "UI".equals(prefs().getString("institution", "")));
        assertEquals("81234567", prefs().getString("phone", ""));
    }

    @Test
    public void storedProfileTurnsNullAndZeroIntoEmpty() throws Exception {
        MainActivity main = openProfile("mira@example.com", "Mira");
        main.profileFragment.ProcessData(new JSONObject("{email:'mira@example.com',phone:'0',country_code:'62',send_tdx_news:'',"
                + "institution:'',img_profile:null,longname:null}"));
        assertEquals("", prefs().getString("phone", "?") + prefs().getString("name", "?") + prefs().getString("img_profile", "?"));
        assertFalse(prefs().getBoolean("send_tdx_news", true));
        assertEquals("", text(main, R.id.nameTxt));
    }

    @Test
    public void cameraPhotoBecomesTheProfilePicture() throws Exception {
        MainActivity main = openProfile("nina@example.com", "Nina");
        ShadowActivity.IntentForResult camera = choosePicture(main, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(7, camera.requestCode);
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        waitFor(() -> prefs().getString("img_profile", "").contains("/img/profile/"));
        waitFor(() -> loaded(main.findViewById(R.id.profileImg)));
    }

    @Test
    public void galleryPickWithoutAFilePathLeavesThePicture() throws Exception {
        MainActivity main = openProfile("gita@example.com", "Gita");
        ShadowActivity.IntentForResult gallery = choosePicture(main, 1);
        assertEquals(8, gallery.requestCode);
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertTrue(shown(main, R.id.rootView));
    }

    @Test
    public void faqAndPrivacyOpenTheirPages() throws Exception {
        MainActivity main = openProfile("oki@example.com", "Oki");
        int[] buttons = {R.id.faqBtn, R.id.privacyBtn};
        String[][] pages = {{"http://localhost:8080/faq", "FAQ"}, {"http://localhost:8080/privacy", "Privacy policy"}};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            WebViewActivity page = next(main, WebViewActivity.class);
            assertEquals(pages[i][0], shadowOf((WebView) page.findViewById(R.id.nyc_poi_webview)).getLastLoadedUrl());
            assertEquals(pages[i][1], text(page, R.id.titleTxt));
        }
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        MainActivity main = openProfile("putu@example.com", "Putu");
        click(main, R.id.helpBtn);
        assertEquals(main.getString(R.string.help_center_text), alert());
    }

    @Test
    public void logoutAfterConfirmingShowsWelcome() throws Exception {
        MainActivity main = openProfile("rudi@example.com", "Rudi");
        click(main, R.id.logoutBtn);
        answerYes();
        assertFalse(prefs().contains("token") || prefs().contains("user_id"));
        assertTrue(shown(next(main, MainActivity.class), R.id.welcomeScreen));
    }
}
