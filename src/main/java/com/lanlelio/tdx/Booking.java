/*
 * Runs a booking screen that first logs the user in by emailed one-time code and then collects a
 * visit date, a time slot and up to ten visitor emails. The integer PAGE picks which of four
 * panels SetPage shows: -1 is email entry, 0 is code entry, 1 is the booking form and 2 is the
 * confirmation panel. Every server call goes through async, and the single asyncResult listener
 * branches on the api code it gets back. That branch updates SharedPreferences, ExcludedArray,
 * TimeArray or the page. Date picking fetches the time slots, and RadioButtonNX2MatrixFashion
 * turns them into a two-column radio grid that writes SelectedTimeIndex, which BookNow reads when
 * it builds the booking request.
 */
package com.lanlelio.tdx;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import oop.Notif;

import org.json.JSONArray;
import org.json.JSONObject;

import support.Actions;
import support.AsyncHttpPost;
import support.DialogCaller;
import support.LoadingBars;

public class Booking extends Activity {

    /**
     * Read from the launching intent's "FROM" extra in setup and otherwise left as an empty
     * string.
     */
    String FROM = "";
    public Actions act;
    /**
     * When true, a successful code check calls Back instead of opening the booking form, and the
     * first panel is titled as a login.
     */
    boolean LoginOnly = false;
    public ProgressDialog pleaseWait;
    public SharedPreferences shPrf;
    /**
     * Current panel index from -1 to 2; SetPage assigns it at its end, and onBack, Submit and the
     * result handler branch on it.
     */
    int PAGE = -1;
    /**
     * Set true from stored credentials or after a successful code check, and set false when the
     * server answers with status "-1"; Back reports it to the caller as "RESTART".
     */
    boolean isLoggedIn = false;
    String SelectedTimeID = "";
    /**
     * Maps an excluded date string in the server's "yyyy-MM-dd" form to its description, and
     * ShowCalendar looks up the picked date with a key formatted the same way.
     */
    HashMap<String, String> ExcludedArray = new HashMap<>();
    /**
     * One map per time slot for SelectedDate, holding the keys time_id, start_time, end_time and
     * seat_available; SelectedTimeIndex indexes into this list.
     */
    ArrayList<HashMap<String, String>> TimeArray = new ArrayList<>();
    /**
     * Its progress is the visitor count minus one, so a progress of 0 means one visitor and a
     * progress of 9 means ten.
     */
    SeekBar seekBar;

    /**
     * Preferences, Actions and the loading dialog are created before super.onCreate, so setup and
     * any later callback can use them.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        shPrf = getBaseContext().getSharedPreferences("general", Activity.MODE_PRIVATE);
        act = new Actions(this);
        pleaseWait = LoadingBars.show(this);

        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking);
        setup();
    }

    /**
     * Reads the intent extras, then opens the booking form only if both user_id and token are
     * stored; otherwise it opens the email entry panel.
     */
    void setup() {
        seekBar = findViewById(R.id.visitorBar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            FROM = extras.getString("FROM", "");
            LoginOnly = extras.getBoolean("LoginOnly", false);
        }

        // Both keys are needed: a stored token without a user_id still sends the user to the login
        // panel.
        if (shPrf.contains("user_id") && shPrf.contains("token")) {
            isLoggedIn = true;
            PAGE = 1;
        } else
            PAGE = -1;

        SetPage(PAGE);
    }

    /**
     * Click handler for the layout's buttons; submitBtn and verifyBtn both go to Submit, which
     * works out from PAGE whether to request or check a code.
     */
    public void bookingClick(View v) {

        switch (v.getId()) {
            case R.id.bookingBtn:
                BookNow();
                break;
            case R.id.backBtn:
                onBack();
                break;
            case R.id.submitBtn:
            case R.id.verifyBtn:
                Submit();
                break;
            case R.id.resendBtn:
                RequestOTP();
                break;
            case R.id.datevisitTxt:
                ShowCalendar();
                break;
            case R.id.agreeTxt:
                readAgreement();
                break;

        }
    }


    /**
     * Routes the system back key through the same page-aware logic as the on-screen back button.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * On the booking form when logged in, or on the email panel, it asks before leaving the
     * screen. From the code panel it asks before going back to email entry, and that prompt uses
     * the wrong_email text.
     */
    void onBack() {
        if ((PAGE == 1 && isLoggedIn) || PAGE == -1) {
            DialogCaller.Asking(this, getString(R.string.confirmation), getString(R.string.sure_exit_booking), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Back();
                }
            });
        } else if ((PAGE == 1 && !isLoggedIn))
            SetPage(-1);
        else if (PAGE == 0) {
            // Confirming here returns to email entry so a different address can be typed;
            // cancelling stays on the code panel.
            DialogCaller.Asking(this, getString(R.string.confirmation), getString(R.string.wrong_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SetPage(-1);
                }
            });
        } else
            SetPage(PAGE--);
    }


    /**
     * Opens the terms page in WebViewActivity, passing the url and the title as extras.
     */
    void readAgreement() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", getString(R.string.link_term_en));
        intent.putExtra("title", getString(R.string.terms_condition));
        startActivity(intent);
    }

    /**
     * Checks the booking form in order: required fields, digits-only phone, agreement box, then
     * the email of each active visitor. It sends the booking only after the user confirms a
     * summary dialog. Each failed check shows one alert and stops.
     */
    void BookNow() {
        String fullName = ((EditText) findViewById(R.id.fullnameEdit)).getText().toString();
        String countryCode = ((TextView) findViewById(R.id.countryTxt)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phoneEdit)).getText().toString();

        // Ten visitor fields are read no matter what the slider says; only indexes 0 to seekBar
        // progress are used below.
        String[] visitor = new String[11];
        visitor[0] = ((TextView) findViewById(R.id.visitor1Edit)).getText().toString();
        visitor[1] = ((EditText) findViewById(R.id.visitor2Edit)).getText().toString();
        visitor[2] = ((EditText) findViewById(R.id.visitor3Edit)).getText().toString();
        visitor[3] = ((EditText) findViewById(R.id.visitor4Edit)).getText().toString();
        visitor[4] = ((EditText) findViewById(R.id.visitor5Edit)).getText().toString();
        visitor[5] = ((EditText) findViewById(R.id.visitor6Edit)).getText().toString();
        visitor[6] = ((EditText) findViewById(R.id.visitor7Edit)).getText().toString();
        visitor[7] = ((EditText) findViewById(R.id.visitor8Edit)).getText().toString();
        visitor[8] = ((EditText) findViewById(R.id.visitor9Edit)).getText().toString();
        visitor[9] = ((EditText) findViewById(R.id.visitor10Edit)).getText().toString();
        visitor[10] = visitor[9];

        // SelectedTimeIndex is -1 until a slot radio is checked, and it is reset to -1 whenever a
        // new slot list is loaded.
        if (fullName.equals("") || phone.equals("") || SelectedDate.equals("") || SelectedTimeIndex == -1) {
            act.ShowAlert(getString(R.string.fill_all_field));
        } else if (!TextUtils.isDigitsOnly(phone))
            act.ShowAlert(getString(R.string.invalid_phone));
        else if (!((CheckBox) findViewById(R.id.agreeChk)).isChecked()) {
            act.ShowAlert(getString(R.string.please_check_agree));
        } else {
            // Sized to the active visitor count, e.g. progress 2 gives three entries, so
            // hasDuplicate compares only the visible fields.
            String[] forDuplicate = new String[seekBar.getProgress() + 1];
            boolean allSet = true;
            String visitor_str = "";
            // Builds the comma-joined visitor list while checking each entry: an empty field ends
            // the loop, and an invalid email shows an alert and returns at once.
            for (int i = 0; i <= seekBar.getProgress(); i++) {
                if (visitor_str.equals(""))
                    visitor_str += visitor[i];
                else
                    visitor_str += "," + visitor[i];
                if (visitor[i].equals("")) {
                    allSet = false;
                    break;
                }

                if (!act.isValidEmail(visitor[i])) {
                    act.ShowAlert(getString(R.string.invalid_email) + " : " + visitor[i]);
                    return;
                }

                forDuplicate[i] = visitor[i];
            }

            // Empty fields are reported before duplicates, so duplicates are checked only once
            // every active field is filled.
            if (!allSet) {
                act.ShowAlert(getString(R.string.fill_all_field));
            }  else if (act.hasDuplicate(forDuplicate)) {
                act.ShowAlert(getString(R.string.duplicate_email));
            } else {

                HashMap<String, String> data = new HashMap<>();

                data.put("longname", fullName);
                data.put("phone", phone);
                // The server receives the date and the slot start joined by a space, e.g.
                // SelectedDate followed by " 09:00" when start_time is "09:00".
                data.put("event_date", SelectedDate + " " + TimeArray.get(SelectedTimeIndex).get("start_time"));
                // Drops the first character of the country code text; countryTxt must hold at
                // least one character or substring throws.
                data.put("country_code", countryCode.substring(1));
                data.put("time_id", TimeArray.get(SelectedTimeIndex).get("time_id"));
                data.put("visitors", visitor_str);
                data.put("institution", shPrf.getString("institution", ""));
                // The result handler has a branch for each codez value this class sends (-1, 0, 1,
                // 2 and 3); "3" goes with the branch that opens BookDetail.
                data.put("codez","3");

                String infoVal = getString(R.string.fullname) + " : " + fullName + "\n";
                infoVal += getString(R.string.phone_number) + " : " + countryCode.substring(1) + phone + "\n";
                infoVal += getString(R.string.date_visit) + " : " + SelectedDate + "\n";
                infoVal += getString(R.string.visit_time) + " : " + TimeArray.get(SelectedTimeIndex).get("start_time") + "-" + TimeArray.get(SelectedTimeIndex).get("end_time") + "\n";
                // Puts each visitor email on its own line in the summary by adding a line break
                // after every comma.
                infoVal += getString(R.string.visitor) + " : \n" + visitor_str.replaceAll(",",",\n") + "\n";

                // The request is sent only from the confirm button; dismissing the dialog leaves
                // the form as it is.
                DialogCaller.Asking(this, getString(R.string.all_informations_correct), infoVal, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        async(R.string.api_booking, data, true);
                    }
                });
            }
        }
    }

    /**
     * Builds a full number from the country code text, without its first character, and the phone
     * field, without one leading zero. Text "+62" with "0812345" gives "62812345". A number
     * shorter than five digits after trimming, including an empty field, gives the text "isNaN".
     */
    String GetPhone() {
        String countryCode = ((TextView) findViewById(R.id.countryTxt)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phoneEdit)).getText().toString();
        String cc = countryCode.substring(1);
        if (!phone.equals(""))
            if (phone.substring(0, 1).equals("0")) {
                phone = phone.substring(1);
            }

        if (phone.length() < 5)
            return "isNaN";
        return cc + phone;
    }


    /**
     * Ends the activity with RESULT_OK and a "RESTART" extra holding the current login state, so
     * the caller can tell whether a session now exists.
     */
    void Back() {
        Intent i = new Intent();
        i.putExtra("RESTART", isLoggedIn);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Hides all four panels and then shows the one for index, sets the title and stores index in
     * PAGE. Panel 1 also starts the excluded-dates request and fills the form from stored profile
     * values.
     */
    @SuppressWarnings("deprecation")
    void SetPage(int index) {
        View page_1 = findViewById(R.id.page_1),
                page0 = findViewById(R.id.page0),
                page1 = findViewById(R.id.page1),
                page2 = findViewById(R.id.page2);
        TextView title = findViewById(R.id.titleTxt);

        page_1.setVisibility(View.GONE);
        page0.setVisibility(View.GONE);
        page1.setVisibility(View.GONE);
        page2.setVisibility(View.GONE);
        // The email panel's title depends on LoginOnly: "login" when only signing in, otherwise
        // "booking".
        if (index == -1) {
            page_1.setVisibility(View.VISIBLE);
            if (!LoginOnly)
                title.setText(getString(R.string.booking));
            else
                title.setText(getString(R.string.login));
        } else if (index == 0) {
            // Copies the typed address into the code panel so the user can see where the code
            // went.
            page0.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.emailAddress)).setText(((EditText) findViewById(R.id.emailOrPhone)).getText().toString());
            title.setText(getString(R.string.otp_verification));
        } else if (index == 1) {
            // The excluded-dates request runs quietly, without the loading dialog, while the form
            // is already shown.
            HashMap<String, String> data = new HashMap<>();
            data.put("apikey", shPrf.getString("token", ""));
            data.put("codez", "1");

            async(R.string.api_exclude_date, data, false);

            ((EditText) findViewById(R.id.fullnameEdit)).setText(shPrf.getString("name", ""));
            ((EditText) findViewById(R.id.phoneEdit)).setText(shPrf.getString("phone", ""));
            // The first visitor is the account's own stored email, read through a TextView.
            TextView visitor1T = (TextView) findViewById(R.id.visitor1Edit);
            visitor1T.setText(shPrf.getString("email", ""));

            page1.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.booking));
            // The listener is attached each time panel 1 opens; it shows progress + 1 as the
            // visitor count and reveals that many visitor rows.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    ((TextView) findViewById(R.id.numbervisitorTxt)).setText(Integer.toString(progress + 1));
                    SetVisitor(progress + 1);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

        } else if (index == 2) {
            // Panel 2 only changes visibility and title; it sends no request.
            page2.setVisibility(View.VISIBLE);
            title.setText(getString(R.string.booking_confirm));
        }

        PAGE = index;
    }

    /**
     * Shows the first index visitor rows. The switch falls through on purpose, so case 4 shows
     * rows 4, 3 and 2. Row 1 is not handled here, and index 1 or any value outside 2 to 10 leaves
     * rows 2 to 10 hidden.
     */
    void SetVisitor(int index) {
        View visitor_2 = findViewById(R.id.visitor_2),
                visitor_3 = findViewById(R.id.visitor_3),
                visitor_4 = findViewById(R.id.visitor_4),
                visitor_5 = findViewById(R.id.visitor_5),
                visitor_6 = findViewById(R.id.visitor_6),
                visitor_7 = findViewById(R.id.visitor_7),
                visitor_8 = findViewById(R.id.visitor_8),
                visitor_9 = findViewById(R.id.visitor_9),
                visitor_10 = findViewById(R.id.visitor_10);

        // Every row is hidden first, so lowering the count hides rows that were shown before.
        visitor_2.setVisibility(View.GONE);
        visitor_3.setVisibility(View.GONE);
        visitor_4.setVisibility(View.GONE);
        visitor_5.setVisibility(View.GONE);
        visitor_6.setVisibility(View.GONE);
        visitor_7.setVisibility(View.GONE);
        visitor_8.setVisibility(View.GONE);
        visitor_9.setVisibility(View.GONE);
        visitor_10.setVisibility(View.GONE);

        switch (index) {
            case 10:
                visitor_10.setVisibility(View.VISIBLE);
            case 9:
                visitor_9.setVisibility(View.VISIBLE);
            case 8:
                visitor_8.setVisibility(View.VISIBLE);
            case 7:
                visitor_7.setVisibility(View.VISIBLE);
            case 6:
                visitor_6.setVisibility(View.VISIBLE);
            case 5:
                visitor_5.setVisibility(View.VISIBLE);
            case 4:
                visitor_4.setVisibility(View.VISIBLE);
            case 3:
                visitor_3.setVisibility(View.VISIBLE);
            case 2:
                visitor_2.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Runs the login step for the current panel: on -1 it asks for a code for the typed address,
     * and on 0 it sends that address with the typed code. On any other panel it does nothing.
     */
    void Submit() {
        String key = ((EditText) findViewById(R.id.emailOrPhone)).getText().toString();

        // Both steps call the same api_otp endpoint; only codez, and for the check the added "otp"
        // field, tell them apart.
        if (PAGE == -1) {
            if (key.equals(""))
                act.ShowAlert(getString(R.string.fill_field));
            else {
                HashMap<String, String> data = new HashMap<>();
                data.put("email", key);
                data.put("codez", "-1");

                async(R.string.api_otp, data, true);
            }

        } else if (PAGE == 0) {
            String OTP = ((EditText) findViewById(R.id.otpTxt)).getText().toString();
            if (OTP.equals("")) {
                act.ShowAlert(getString(R.string.fill_field));
            } else {
                HashMap<String, String> data = new HashMap<>();
                data.put("email", key);
                data.put("otp", OTP);
                data.put("codez", "0");

                async(R.string.api_otp, data, true);
            }

        }
    }

    /**
     * Resends a code for the current address with the same payload as the first request, but
     * without the empty-field check.
     */
    void RequestOTP() {
        String key = ((EditText) findViewById(R.id.emailOrPhone)).getText().toString();

        HashMap<String, String> data = new HashMap<>();
        data.put("email", key);
        data.put("codez", "-1");

        async(R.string.api_otp, data, true);
    }

    /**
     * Shared request path: it shows the loading dialog if asked, adds the stored token as "apikey"
     * and the language, then posts to the URL held in the given string resource. The replies
     * arrive in asyncResult.
     */
    public void async(int api, HashMap<String, String> data, boolean loading) {


        if (loading)
            pleaseWait.show();

        // Written after the caller's fields, so any apikey the caller set is replaced by the
        // stored token.
        data.put("apikey", shPrf.getString("token", ""));
        // Falls back to the app's LANG string resource when no language is stored.
        data.put("lang", shPrf.getString("lang", getString(R.string.LANG)));

        AsyncHttpPost asyncHttpPost = new AsyncHttpPost(data);
        asyncHttpPost.setOnResultListener(asyncResult);
        asyncHttpPost.execute(getString(api));
    }

    /**
     * Handles every reply from async. Callbacks are moved to the UI thread because they touch
     * views and dialogs, and each path dismisses the loading dialog first.
     */
    AsyncHttpPost.OnAsyncResult asyncResult = new AsyncHttpPost.OnAsyncResult() {
        @Override
        public void onResultSuccess(final int api, final String result) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    try {


                        // For any api code other than -2 the keyboard is closed before the reply
                        // is handled.
                        if (api != -2)
                            act.CloseKeyboard(Booking.this);
                        // Wraps the body in brackets so a single JSON object parses as a
                        // one-element array; JSON errors are caught below and shown as an alert.
                        JSONArray json = new JSONArray("[" + result + "]");

                        if (json.length() > 0) {
                            JSONObject object = json.getJSONObject(0);
                            String status = object.getString("status");
                            String message = object.getString("message");

                            // Status "1" means success and "-1" means the session is no longer
                            // valid. For any other status only the message is shown as a toast.
                            if (status.equals("1")) {
                                if (!message.equals(""))
                                    act.ShowToast(message);

                                // Every success branch needs a "data" object; if it is missing,
                                // getJSONObject throws and the catch shows the exception text.
                                JSONObject data = object.getJSONObject("data");

                                // For -1 the code request was accepted, so the code entry panel
                                // opens.
                                if (api == -1) {
                                    SetPage(0);
                                } else if (api == 0) {
                                    // For 0 the code check returned the profile. getString throws
                                    // on a missing key, and a JSON null comes back as the text
                                    // "null", which the checks below turn into an empty string.
                                    String user_id = data.getString("user_id");
                                    String apikey = data.getString("apikey");
                                    String email = data.getString("email");
                                    String country_code = data.getString("country_code");
                                    String phone = data.getString("phone");
                                    // A phone of "0" is also stored as empty, so the booking form
                                    // opens with an empty phone field.
                                    if (phone == null || phone.equals("null") || phone.equals("0"))
                                        phone = "";
                                    String institution = data.getString("institution");
                                    String img_profile = data.getString("img_profile");
                                    if (img_profile == null || img_profile.equals("null"))
                                        img_profile = "";
                                    String longname = data.getString("longname");
                                    if (longname == null || longname.equals("null"))
                                        longname = "";
                                    // Credentials are saved and the login state changes only when
                                    // both id and key are non-empty; otherwise the user stays on
                                    // the code panel with no message.
                                    if (!user_id.equals("") && !apikey.equals("")) {
                                        SharedPreferences.Editor edt = shPrf.edit();
                                        edt.putString("user_id", user_id);
                                        edt.putString("token", apikey);
                                        edt.putString("name", longname);
                                        edt.putString("email", email);
                                        edt.putString("phone", phone);
                                        edt.putString("institution", institution);
                                        edt.putString("img_profile", img_profile);
                                        edt.putString("country_code", country_code);
                                        // commit writes synchronously, so the stored token is in
                                        // place before SetPage(1) sends its first request with it.
                                        edt.commit();
                                        isLoggedIn = true;
                                        if (LoginOnly) {
                                            Back();
                                        } else
                                            SetPage(1);
                                    }
                                } else if (api == 1) {
                                    // For 1 the excluded dates are loaded. Clearing first means
                                    // only the latest list applies, and keys are kept exactly as
                                    // the server sends them.
                                    ExcludedArray.clear();
                                    JSONArray events = data.getJSONArray("events");
                                    for (int i = 0; i < events.length(); i++) {
                                        JSONObject ev = events.getJSONObject(i);
                                        String event_id = ev.get("event_id").toString();
                                        String excluded_event_date = ev.get("excluded_event_date").toString();
                                        String excluded_event_desc = ev.get("excluded_event_desc").toString();

                                        // This Calendar is filled from the date's year, month and
                                        // day, subtracting 1 from the month because Calendar
                                        // months count from 0. It is not read afterwards.
                                        Calendar tempCal = Calendar.getInstance();
                                        tempCal.set(Integer.parseInt(excluded_event_date.split("-")[0]),
                                                Integer.parseInt(excluded_event_date.split("-")[1]) - 1,
                                                Integer.parseInt(excluded_event_date.split("-")[2]));
                                        ExcludedArray.put(excluded_event_date, excluded_event_desc);
                                    }

                                } else if (api == 2) {
                                    // For 2 the time slots for SelectedDate are loaded into a
                                    // fresh list. A seat_available that is not numeric makes the
                                    // DynamicRadioBtnDs constructor throw, and the catch shows it.
                                    TimeArray.clear();
                                    JSONArray times = data.getJSONArray("times");
                                    for (int i = 0; i < times.length(); i++) {
                                        JSONObject ev = times.getJSONObject(i);
                                        HashMap<String, String> hs = new HashMap<>();
                                        hs.put("time_id", ev.get("time_id").toString());
                                        hs.put("start_time", ev.get("start_time").toString());
                                        hs.put("end_time", ev.get("end_time").toString());
                                        hs.put("seat_available", ev.get("seat_available").toString());

                                        TimeArray.add(hs);

                                    }
                                    // If slots exist, the date is shown and a new radio grid
                                    // replaces the old one. Otherwise the date is cleared and the
                                    // slot section is hidden, so BookNow's empty-date check
                                    // applies again.
                                    if (TimeArray.size() > 0) {

                                        ((TextView) findViewById(R.id.datevisitTxt)).setText(SelectedDate);
                                        findViewById(R.id.toursessionTxt).setVisibility(View.VISIBLE);
                                        findViewById(R.id.timeView).setVisibility(View.VISIBLE);

                                        // DynamicRadioBtnDs reads SelectedDate while being built,
                                        // which works because ShowCalendar sets it before
                                        // requesting slots.
                                        ArrayList<DynamicRadioBtnDs> timeSlots = new ArrayList<>();

                                        for (int i = 0; i < TimeArray.size(); i++) {
                                            HashMap<String, String> hs = TimeArray.get(i);
                                            timeSlots.add(new DynamicRadioBtnDs(hs.get("time_id"), hs.get("start_time") + "-" + hs.get("end_time"),hs.get("seat_available")));
                                        }
                                        findViewById(R.id.toursessionTxt).setVisibility(View.VISIBLE);
                                        ((RelativeLayout) findViewById(R.id.timeView)).removeAllViews();
                                        // Resetting the index before the new grid exists keeps a
                                        // choice from the previous date from pointing into the new
                                        // list.
                                        SelectedTimeIndex = -1;
                                        ((RelativeLayout) findViewById(R.id.timeView)).addView(RadioButtonNX2MatrixFashion(Booking.this, timeSlots,0));
                                    } else {
                                        // Shows the alert with the date before SelectedDate is
                                        // cleared on the next line.
                                        act.ShowAlert(getString(R.string.no_event_date_) + " " + SelectedDate);
                                        SelectedDate = "";
                                        ((TextView) findViewById(R.id.datevisitTxt)).setText("");
                                        findViewById(R.id.toursessionTxt).setVisibility(View.GONE);
                                        findViewById(R.id.timeView).setVisibility(View.GONE);
                                    }


                                } else if (api == 3) {
                                    // For 3 the booking was made: the returned data is passed to
                                    // BookDetail, then Back closes this screen with RESULT_OK.
                                    Intent i = new Intent(Booking.this, BookDetail.class);
                                    i.putExtra("notifValue", new Notif(data));
                                    startActivity(i);
                                    Back();
                                }

                            } else if (status.equals("-1")) {
                                // Status "-1" drops the login state, so Back reports RESTART as
                                // false.
                                isLoggedIn = false;
                                Back();
                            } else {
                                if (!message.equals(""))
                                    act.ShowToast(message);
                            }
                        }
                    } catch (Exception ex) {
                        // Any parse or data error is shown to the user as the exception's text.
                        act.ShowAlert(ex.toString());
                    }
                }
            });
        }

        // Transport failures get a generic toast, and the server message goes to the error log
        // under the tag "error".
        @Override
        public void onResultFail(int api, final String message) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pleaseWait.dismiss();
                    act.ShowToast(getString(R.string.connection_problem));
                    Log.e("error", message);
                }
            });
        }
    };

    /**
     * Picked date as "yyyy-MM-dd", or empty when none is picked; it is set only after a date
     * passes the checks in ShowCalendar, and cleared when that date has no slots.
     */
    String SelectedDate = "";

    /**
     * Opens a date picker starting today, with earlier days blocked. A chosen date is checked for
     * past, too far ahead and excluded, in that order, and only a date that passes is stored and
     * sent to fetch its slots.
     */
    void ShowCalendar() {
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
                                  int selectedDay) {

                // The picker's month is zero-based like Calendar.MONTH, so it is set without
                // adjustment.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, selectedYear);
                c.set(Calendar.MONTH, selectedMonth);
                c.set(Calendar.DAY_OF_MONTH, selectedDay);
                // Formatted the same way as the keys from the excluded-dates reply, so containsKey
                // below can match them.
                String chosenDate = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(c.getTime());

                if (act.isPastDay(c.getTime())) {
                    act.ShowToast(getString(R.string.invalid_date));
                } else if (act.moreThanMonth(c.getTime())) {
                    act.ShowToast(getString(R.string.cannot_more_month));
                } else if (ExcludedArray.containsKey(chosenDate)) {
                    // The toast shows the date and, on a new line, the server's reason for
                    // excluding it.
                    act.ShowToast(getString(R.string.no_event_date_) + " " + chosenDate + "\n" + ExcludedArray.get(chosenDate));
                } else {
                    // SelectedDate is written before the request, because the slot reply and
                    // DynamicRadioBtnDs both read it.
                    SelectedDate = chosenDate;
                    HashMap<String, String> data = new HashMap<>();
                    data.put("apikey", shPrf.getString("token", ""));
                    data.put("event_date", SelectedDate);
                    data.put("codez", "2");
                    async(R.string.api_showtime, data, true);
                }
            }
        };


        Calendar curCal = Calendar.getInstance();
        DatePickerDialog pickerDialog = new DatePickerDialog(this, datePickerListener,
                curCal.get(Calendar.YEAR),
                curCal.get(Calendar.MONTH),
                curCal.get(Calendar.DAY_OF_MONTH)
        );
        // Also blocks earlier days inside the picker; the isPastDay check above still handles the
        // day itself.
        pickerDialog.getDatePicker().setMinDate(curCal.getTimeInMillis());
        pickerDialog.show();
    }

    /**
     * Index into TimeArray of the checked slot radio, -1 when none is checked.
     */
    public int SelectedTimeIndex = -1;

    /**
     * Lays out the slots in rows of two, one RadioGroup per row inside a vertical LinearLayout,
     * because a RadioGroup keeps only its own buttons exclusive. Listeners give each button its
     * list index and clear the other rows when one is checked. Five slots give rows (0,1), (2,3)
     * and (4).
     */
    public LinearLayout RadioButtonNX2MatrixFashion(Context context, ArrayList<DynamicRadioBtnDs> radioBtnSourceInfoDss,
                                                    int indexOfCurrentlyCheckedRbInRadioBtnInfoDs) {
        // Dividing by 2F before ceil rounds an odd count up, e.g. 5 / 2F = 2.5 gives 3 rows.
        int numberOfRadioGrp = (int) Math.ceil(radioBtnSourceInfoDss.size() / 2F);

        LinearLayout parentLl = new LinearLayout(context);
        parentLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        parentLl.setOrientation(LinearLayout.VERTICAL);

        // The loop index is copied into a final variable so the left button's listener can use it
        // to work out its slot index.
        for (int i = 0; i < numberOfRadioGrp; i++) {

            final int indexOfCurrentRadioGrpInParentLl = i;
            RadioGroup radioGroup = new RadioGroup(context);
            RadioGroup.LayoutParams radioGroupLayoutParams =
                    new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            radioGroup.setOrientation(RadioGroup.HORIZONTAL);
            radioGroup.setLayoutParams(radioGroupLayoutParams);

            // RADIO BUTTON 1 ON THIS ROW
            RadioButton radioButton = new RadioButton(context);
            // Width 0 with weight 1, set just below on the same params object, splits each row
            // evenly between its two buttons.
            RadioGroup.LayoutParams radioButtonLayoutParams =
                    new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT);
            // The left button of row i shows slot 2i, and the right button slot 2i + 1.
            int rbIndexInRadioBtnInfoDs = i * 2;
            String radioBtnLabel = radioBtnSourceInfoDss.get(rbIndexInRadioBtnInfoDs).getLabel();

            // Disabled slots stay visible but cannot be checked, so SelectedTimeIndex can only
            // point at an active slot.
            if(radioBtnSourceInfoDss.get(rbIndexInRadioBtnInfoDs).isActive())
                radioButton.setEnabled(true);
            else
                radioButton.setEnabled(false);
            radioButton.setText(radioBtnLabel);
            radioButton.setLayoutParams(radioButtonLayoutParams);

            radioGroup.addView(radioButton);
            radioButtonLayoutParams.weight = 1;
            radioButton.setTypeface(Typeface.DEFAULT_BOLD);


            // Sets SelectedTimeIndex to the left slot index, row * 2, when its button becomes
            // checked; unchecking leaves the index as it is.
            class CustomCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
                private int indexOfCurrentlyCheckedRbInRadioBtnInfoDs;

                CustomCheckedChangeListener(int indexOfCurrentlyCheckedRbInRadioBtnInfoDs) {
                    this.indexOfCurrentlyCheckedRbInRadioBtnInfoDs = indexOfCurrentlyCheckedRbInRadioBtnInfoDs;
                }

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Only the newly checked button writes the index; the button being unchecked
                    // in the same change does nothing.
                    if (b) {
                        indexOfCurrentlyCheckedRbInRadioBtnInfoDs = indexOfCurrentRadioGrpInParentLl * 2;
                        SelectedTimeIndex = indexOfCurrentlyCheckedRbInRadioBtnInfoDs;
                    }
                }
            }

            radioButton.setOnCheckedChangeListener(new CustomCheckedChangeListener(indexOfCurrentlyCheckedRbInRadioBtnInfoDs));

            // RADIO BUTTON 2 ON THIS ROW
            if (((i + 1) * 2) <= radioBtnSourceInfoDss.size()    /* Can't do more than available dynamic radioButtonName  */) {

                // The right button is built only when slot 2i + 1 exists: for 5 slots, row 2 gives
                // (2+1)*2 = 6 > 5, so the last row has one button.
                radioButton = new RadioButton(context);
                radioButtonLayoutParams =
                        new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT);
                radioButton.setLayoutParams(radioButtonLayoutParams);
                radioButtonLayoutParams.weight = 1;
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);

                // The right button of row i shows slot 2i + 1.
                rbIndexInRadioBtnInfoDs = i * 2 + 1;
                radioBtnLabel = radioBtnSourceInfoDss.get(rbIndexInRadioBtnInfoDs).getLabel();

                if(radioBtnSourceInfoDss.get(rbIndexInRadioBtnInfoDs).isActive())
                    radioButton.setEnabled(true);
                else
                    radioButton.setEnabled(false);

                radioButton.setText(radioBtnLabel);
                radioGroup.addView(radioButton);
                final int finalI = i;
                // Same as the left listener but writes 2 * row + 1, using the copied loop index.
                class CustomCheckedChangeListenerForRightRb implements CompoundButton.OnCheckedChangeListener {
                    private int indexOfCurrentlyCheckedRbInRadioBtnInfoDs;

                    CustomCheckedChangeListenerForRightRb(int indexOfCurrentlyCheckedRbInRadioBtnInfoDs) {
                        this.indexOfCurrentlyCheckedRbInRadioBtnInfoDs = indexOfCurrentlyCheckedRbInRadioBtnInfoDs;
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (b) {
                            indexOfCurrentlyCheckedRbInRadioBtnInfoDs = finalI * 2 + 1;
                            SelectedTimeIndex = indexOfCurrentlyCheckedRbInRadioBtnInfoDs;
                        }
                    }
                }
                // Attach the listener to right positioned radio button
                radioButton.setOnCheckedChangeListener(new CustomCheckedChangeListenerForRightRb(indexOfCurrentlyCheckedRbInRadioBtnInfoDs));
            }

            // Makes the separate row groups act as one choice: when a button is checked, every
            // other row group in the parent layout is cleared.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // clearCheck fires this listener with checkedId -1, where findViewById finds
                    // no button, so the listener must not be attached while clearing.
                    if (((RadioButton) group.findViewById(checkedId)).isChecked()) {
                        LinearLayout root = (LinearLayout) group.getParent();
                        for (int j = 0; j < root.getChildCount(); j++) {
                            RadioGroup radioGroup = (RadioGroup) root.getChildAt(j);
                            // Each child of the parent layout is a RadioGroup, so the cast holds;
                            // the row that was just checked is skipped.
                            if (!radioGroup.equals(group)) {
                                // The listener is removed before clearCheck and attached again
                                // after, so clearing a row does not call back into this code.
                                radioGroup.setOnCheckedChangeListener(null);
                                radioGroup.clearCheck();
                                radioGroup.setOnCheckedChangeListener(this);
                            }
                        }
                    }
                }
            });
            // Rows are added in order, so row i covers slots 2i and 2i + 1 of the given list.
            parentLl.addView(radioGroup);
        }

        return parentLl;
    }

    /**
     * One time slot for the radio grid. The constructor decides whether the slot can be chosen,
     * using SelectedDate, the label's start time, the current clock and the seat count.
     */
    public class DynamicRadioBtnDs {

        private String id;
        private String label;
        private boolean active;

        /**
         * The label must be "start-end"; the part before the first hyphen is taken as the start
         * time, in "HH:mm" form.
         */
        DynamicRadioBtnDs(String id, String label, String seatAvail){
            this.id = id;
            this.label = label;
            String startTime = label.split("-")[0];

            // Now and the slot start are both written as "yyyy-MM-dd HH:mm:ss", e.g. start "09:00"
            // becomes SelectedDate + " 09:00:00", so act.DifferentMinute compares two strings of
            // the same format.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String chosenTime = SelectedDate+" "+startTime+":00";


            // A slot is disabled when act.DifferentMinute gives 30 or less, or when no seats are
            // left. A non-numeric seat count throws NumberFormatException from this constructor.
            if(act.DifferentMinute(now, chosenTime) <= 30 || Integer.parseInt(seatAvail) <= 0)
                this.setActive(false);
            else
                this.setActive(true);
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
}
