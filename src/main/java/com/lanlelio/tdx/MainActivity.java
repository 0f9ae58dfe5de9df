/*
 * Single activity hosting the Home, Notification and Profile fragments in one frame container and
 * acting as the hub they call into. SetPage swaps the fragment and records the page number in
 * PAGE, which onBackPressed and mainClick read to send Back presses and layout clicks to the
 * current fragment. It owns the shared preferences and helper that fragments read, launches the
 * booking and content screens, and applies their results; logging out or a change in login state
 * restarts the activity so setup picks the start page again from stored credentials.
 */
package com.lanlelio.tdx;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import support.Actions;
import support.LoadingBars;

public class MainActivity extends Activity {
    public Actions act;
    public SharedPreferences shPrf;
    public ProgressDialog pleaseWait;
    public FragmentManager fragmentManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences, helper and dialog are created first because Home reads them from this
        // activity when its view is built.
        shPrf = getBaseContext().getSharedPreferences("general", MODE_PRIVATE);
        act = new Actions(this);
        pleaseWait = LoadingBars.show(this);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // clears the flag FLAG_TRANSLUCENT_STATUS
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // set that the system shall draw the background of system status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // hides the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        fragmentManager = getFragmentManager();
        // setContentView comes after requestWindowFeature, since window features must be requested
        // before content is set.
        setContentView(R.layout.activity_main);
        setup();
    }
    /**
     * 0 is home logged out, 1 home logged in, 2 notifications, 3 profile.
     */
    int PAGE = 0;
    /**
     * Fragments are created lazily by SetPage and reused on later visits.
     */
    Home homeFragment = null;
    Notification notifFragment = null;
    Profile profileFragment = null;
    /**
     * Mirrors which home mode was last shown; onActivityResult compares it with the booking
     * screen's RESTART flag.
     */
    boolean isLoggedIn = false;
    void setup(){
        // A stored user id and token together count as logged in.
        if (shPrf.contains("user_id") && shPrf.contains("token")) { SetPage(1);
        } else { SetPage(0); } }
    /**
     * super is not called, so Back never closes the activity by itself; the current fragment's
     * onBack decides, and Home can finish the activity.
     */
    @Override public void onBackPressed() {
        if (PAGE == 2) { notifFragment.onBack(); }
        else if (PAGE == 3) { profileFragment.onBack(); }
        else if ((PAGE == 0) || (PAGE == 1)) { homeFragment.onBack(); }
    }
    /**
     * Pages 0 and 1 share the Home fragment and differ only in the isLoggedIn argument; a number
     * outside 0 to 3 commits nothing, though PAGE still takes the value.
     */
    void SetPage(int page) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        if ((page == 0) || (page == 1)) {
            if (homeFragment == null) { homeFragment = new Home(); }
            if (page == 0) {
                bundle.putBoolean("isLoggedIn", false);
                isLoggedIn = false;
            } else {
                bundle.putBoolean("isLoggedIn", true);
                isLoggedIn = true;
            }
            homeFragment.setArguments(bundle);
            // commitAllowingStateLoss lets the swap happen even after the activity state was
            // saved, at the cost of that change not being restored.
            fragmentTransaction.replace(R.id.frame_container, homeFragment).commitAllowingStateLoss(); }
        else if (page == 2) {
            if (notifFragment == null) { notifFragment = new Notification(); }
            fragmentTransaction.replace(R.id.frame_container, notifFragment).commitAllowingStateLoss(); }
        else if (page == 3) {
            if (profileFragment == null) { profileFragment = new Profile(); }
            fragmentTransaction.replace(R.id.frame_container, profileFragment).commitAllowingStateLoss(); }
        PAGE = page;
    }
    /**
     * Target of layout click handlers; routes the view to whichever fragment PAGE says is shown.
     */
    public void mainClick(View view) {
        if ((PAGE == 0) || (PAGE == 1)) {
            homeFragment.onClick(view);
        } else if (PAGE == 2) {
            notifFragment.onClick(view);
        } else if (PAGE == 3) {
            profileFragment.onClick(view);
        }
    }
    void Booking() { BookPage(false); }
    void LoginOnly(){ BookPage(true); }
    /**
     * Request code 1 identifies the booking screen's result in onActivityResult; loginOnly adds
     * the LoginOnly extra.
     */
    void BookPage(boolean loginOnly){
        Intent intent = new Intent(this, Booking.class);
        if (loginOnly) {
            //-----------<<< put extra intent
            Bundle extras = new Bundle();
            extras.putBoolean("LoginOnly", true);
            intent.putExtras(extras);
        }
        startActivityForResult(intent, 1);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Restarts only when the login state changed, for example when logged out
                // (isLoggedIn false) and the booking screen returns RESTART true.
                if (data.getBooleanExtra("RESTART", false) != isLoggedIn) { Restart(); }
            }
        } else if (requestCode == 7) {
            // Codes 7 and 8 carry a new profile picture and are applied only while the profile
            // page is shown: 7 reads a bitmap from the data extra, 8 resolves a picked image to a
            // file path.
            if (profileFragment != null && PAGE == 3 && data != null) {
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                profileFragment.UpdateProfilePic(photo);
            }
        } else if (requestCode == 8) {
            if( profileFragment != null && PAGE == 3 && data != null) {
                Uri selectedImageUri = data.getData();
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                if (cursor == null) { return; }
                boolean found = cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(projection[0]);
                // A missing row or column leaves the path null, which ends handling without a
                // picture.
                String picturePath = (found && columnIndex >= 0) ? cursor.getString(columnIndex) : null;
                cursor.close();
                if (picturePath == null) { return; } // the provider gives no file path

                Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
                profileFragment.UpdateProfilePic(myBitmap);
            }
        }
    }

    /**
     * commit writes synchronously, so the restarted activity's setup finds no user id or token and
     * opens the logged-out page.
     */
    void Logout(){
        SharedPreferences.Editor editor = shPrf.edit();
        editor.remove("user_id");
        editor.remove("token");
        editor.remove("username");
        editor.remove("lastOpened");
        editor.remove("user_type");
        editor.commit();
        Restart();
    }
    /**
     * Relaunches with the same intent so onCreate and setup run again.
     */
    public void Restart(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }
    /**
     * Merchandise has no screen of its own; it only shows a toast.
     */
    public void MerchandiseArea() {
        act.ShowToast(getString(R.string.coming_soon));
    }
    public void CinemaArea() {
        ContentView("CA");
    }
    public void HallwayArea() {
        ContentView("HA");
    }
    public void HomeExperience() { ContentView("HE"); }
    public void MobilityExperience() { ContentView("ME"); }
    public void EnterpriseExperience() { ContentView("EGE"); }
    /**
     * The type codes match the content_type codes Home reads from the home reply.
     */
    public void ContentView(String type) {
        Intent intent = new Intent(this, ContentView.class);
        Bundle extras = new Bundle();
        extras.putString("type", type);
        intent.putExtras(extras);
        startActivity(intent);
    }
}
