/*
 * Drives the tour booking screens the way a user does, against the stub server. The flows covered
 * are login by mailed one-time code, booking a session, the date and form checks, disabling of
 * sessions about to start, the terms page, and the booking detail with its QR code. The helpers
 * pick future weekdays, fire the date picker's callback, and open a booking form that is already
 * logged in. Each test logs in under its own e-mail address.
 */
package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import oop.Notif;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppDriver {
    /**
     * Counts from tomorrow, never today, so the result is one to seven days ahead; asked for
     * Wednesday on a Wednesday, it returns the date a week later.
     */
    static LocalDate next(DayOfWeek day) {
        LocalDate date = LocalDate.now().plusDays(1);
        while (date.getDayOfWeek() != day) date = date.plusDays(1);
        return date;
    }

    static void pick(Booking booking, LocalDate date) {
        // Resetting the toast record first means a following toast() call sees only what this pick
        // produced.
        ShadowToast.reset();
        click(booking, R.id.datevisitTxt);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so a date in March (month value 3) is passed as 2.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(null, date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }

    static Booking openBooking(String email, String name) throws Exception {
        // Storing the session before the start makes the book button lead straight to the form
        // rather than to login.
        logIn(email, name);
        MainActivity main = start();
        click(main, R.id.bookBtn);
        Booking booking = next(main, Booking.class);
        // Returns only once ExcludedArray has entries, that is, after the reply to the form's
        // opening request has been applied.
        waitFor(() -> !booking.ExcludedArray.isEmpty());
        return booking;
    }

    @Test
    public void logsInByMailedCode() throws Exception {
        String email = "rina@example.com";
        // logIn creates the user and profile at the server, and clearing the preferences then
        // leaves a registered user who is logged out.
        logIn(email, "Rina Wati");
        prefs().edit().clear().commit();
        MainActivity main = start();
        click(main, R.id.registeredBtn);
        Booking booking = next(main, Booking.class);
        assertEquals("Log in", text(booking, R.id.titleTxt));
        click(booking, R.id.submitBtn);
        assertEquals("Please fill in the field", alert());

        type(booking, R.id.emailOrPhone, email);
        click(booking, R.id.submitBtn);
        waitFor(() -> shown(booking, R.id.page0));
        assertEquals(email, text(booking, R.id.emailAddress));
        // The resend must mail a new code, so the mailbox is polled until it no longer returns the
        // first one.
        String first = mail(email);
        click(booking, R.id.resendBtn);
        waitFor(() -> !first.equals(mail(email)));
        type(booking, R.id.otpTxt, "wrong");
        click(booking, R.id.verifyBtn);
        waitFor(() -> "Wrong code, please check your e-mail".equals(toast()));
        // Back from the code page asks for confirmation, and yes returns to the entry page,
        // page_1.
        back(booking);
        answerYes();
        assertTrue(shown(booking, R.id.page_1));

        click(booking, R.id.submitBtn);
        waitFor(() -> shown(booking, R.id.page0));
        // The second submit mailed a fresh code, so the mailbox is read again here.
        type(booking, R.id.otpTxt, mail(email));
        click(booking, R.id.verifyBtn);
        waitFor(booking::isFinishing);
        assertTrue(prefs().contains("token") && prefs().contains("user_id"));
        assertEquals("Rina Wati", prefs().getString("name", ""));
        // Robolectric does not deliver activity results by itself, so Booking's result is handed
        // to the main activity, which is expected to start a new MainActivity.
        shadowOf(main).receiveResult(booking.getIntent(), Activity.RESULT_OK, shadowOf(booking).getResultIntent());
        MainActivity restarted = next(main, MainActivity.class);
        // The greeting uses only the first word of the stored name "Rina Wati".
        assertEquals("Hi, Rina", text(restarted, R.id.welcomeTxt));
        assertTrue(shown(restarted, R.id.notifBtn) && shown(restarted, R.id.profileBtn));
    }

    /**
     * Starting from the home booking button while logged out shows the login titled "Book a tour".
     * After verification the same activity moves to form page1, filled from the profile that logIn
     * saved.
     */
    @Test
    public void bookingLogsInFirstThenShowsTheForm() throws Exception {
        logIn("tari@example.com", "Tari Ayu");
        prefs().edit().clear().commit();
        MainActivity main = home();
        click(main, R.id.bookingBtn);
        Booking booking = next(main, Booking.class);
        assertEquals("Book a tour", text(booking, R.id.titleTxt));
        type(booking, R.id.emailOrPhone, "tari@example.com");
        click(booking, R.id.submitBtn);
        waitFor(() -> shown(booking, R.id.page0));
        type(booking, R.id.otpTxt, mail("tari@example.com"));
        click(booking, R.id.verifyBtn);
        waitFor(() -> shown(booking, R.id.page1));
        assertEquals("Tari Ayu", text(booking, R.id.fullnameEdit));
        assertEquals("81234567", text(booking, R.id.phoneEdit));
    }

    @Test
    public void booksATourAndShowsItsDetail() throws Exception {
        Booking booking = openBooking("budi@example.com", "Budi Santoso");
        assertEquals("Budi Santoso", text(booking, R.id.fullnameEdit));
        // The first visitor field is filled with the user's own e-mail.
        assertEquals("budi@example.com", text(booking, R.id.visitor1Edit));
        back(booking);
        assertEquals("Leave this page?", alert());
        // Dismissing the leave dialog keeps the form open for the rest of the test.
        dialog().dismiss();
        LocalDate day = next(DayOfWeek.WEDNESDAY);
        pick(booking, day);
        waitFor(() -> shown(booking, R.id.timeView));
        // Sessions are laid out as RadioGroup rows. The first button of the second row is the
        // session that the confirmation below reports as 13:00-14:00.
        LinearLayout rows = (LinearLayout) ((RelativeLayout) booking.findViewById(R.id.timeView)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        ((RadioGroup) rows.getChildAt(1)).getChildAt(0).performClick();
        ((SeekBar) booking.findViewById(R.id.visitorBar)).setProgress(1);
        // Progress 1 means two visitors, so the second field shows and the third stays hidden.
        assertTrue(shown(booking, R.id.visitor_2) && !shown(booking, R.id.visitor_3));
        type(booking, R.id.visitor2Edit, "sari@example.com");
        ((CheckBox) booking.findViewById(R.id.agreeChk)).setChecked(true);
        click(booking, R.id.bookingBtn);
        // The phone is shown with 62 put before the typed 81234567, and each visitor is on its own
        // line ending with a comma.
        assertEquals("Full name : Budi Santoso\nPhone number : 6281234567\nDate of visit : " + day
                + "\nTour session : 13:00-14:00\nVisitors : \nbudi@example.com,\nsari@example.com\n", alert());
        // Yes sends the booking; Booking then finishes and starts BookDetail with a code beginning
        // TDX, the chosen date at 13:00, and two visitors.
        answerYes();
        waitFor(booking::isFinishing);
        BookDetail detail = next(booking, BookDetail.class);
        assertTrue(text(detail, R.id.bookingcodeTxt).startsWith(": TDX"));
        assertEquals(": " + day + " 13:00", text(detail, R.id.visitdateTxt));
        assertEquals(": 2", text(detail, R.id.numvisitorTxt));
    }

    /**
     * Yesterday is refused as past; two months and one year ahead both exceed the one-month limit.
     * The Monday refusal is read at once as a toast, while the Saturday refusal arrives as an
     * alert only after a server reply, and no sessions are shown.
     */
    @Test
    public void dateRulesRefusePastFarAndClosedDays() throws Exception {
        Booking booking = openBooking("dewi@example.com", "Dewi");
        pick(booking, LocalDate.now().minusDays(1));
        assertEquals("That day has passed", toast());
        pick(booking, LocalDate.now().plusMonths(2));
        assertEquals("Bookings open at most a month ahead", toast());
        pick(booking, LocalDate.now().plusYears(1));
        assertEquals("Bookings open at most a month ahead", toast());
        LocalDate monday = next(DayOfWeek.MONDAY);
        pick(booking, monday);
        assertEquals("No tours on " + monday + "\nClosed for maintenance", toast());
        LocalDate saturday = next(DayOfWeek.SATURDAY);
        pick(booking, saturday);
        waitFor(() -> ("No tours on " + saturday).equals(alert()));
        assertFalse(shown(booking, R.id.timeView));
    }

    @Test
    public void visitorChecksRefuseBadForms() throws Exception {
        Booking booking = openBooking("eko@example.com", "Eko");
        // The date and one session are set directly, skipping the picker, so that a click reaches
        // the visitor checks.
        booking.SelectedDate = next(DayOfWeek.TUESDAY).toString();
        HashMap<String, String> session = new HashMap<>();
        session.put("time_id", "1");
        booking.TimeArray.add(session);
        booking.SelectedTimeIndex = 0;
        // Each row holds name, phone, agreement (checked when not empty) and the second visitor's
        // e-mail. The rows are traced in order against the refusals: no name, a dash in the phone,
        // box unchecked, an empty second visitor, a malformed e-mail, and finally a copy of the
        // prefilled first visitor. Row three also has an empty visitor yet gets the agreement
        // message, which shows the agreement is checked first.
        String[][] steps = {{"", "81234567", "", ""}, {"Eko", "8123-4567", "", ""}, {"Eko", "81234567", "", ""},
                {"Eko", "81234567", "agree", ""}, {"Eko", "81234567", "agree", "nope"}, {"Eko", "81234567", "agree", "eko@example.com"}};
        String[] refusals = {"Please fill in all fields", "Invalid phone number", "Please agree to the terms and conditions",
                "Please fill in all fields", "Invalid e-mail : nope", "Each visitor needs a different e-mail"};
        ((SeekBar) booking.findViewById(R.id.visitorBar)).setProgress(1);
        for (int i = 0; i < steps.length; i++) {
            type(booking, R.id.fullnameEdit, steps[i][0]);
            type(booking, R.id.phoneEdit, steps[i][1]);
            ((CheckBox) booking.findViewById(R.id.agreeChk)).setChecked(!steps[i][2].isEmpty());
            type(booking, R.id.visitor2Edit, steps[i][3]);
            click(booking, R.id.bookingBtn);
            assertEquals(refusals[i], alert());
        }
    }

    /**
     * Builds sessions starting 10, 60 and 90 minutes from now, laid out two per row. Only the
     * 10-minute one is disabled, which places the cutoff above 10 minutes and at or below 60.
     * SelectedDate takes the date of each start in turn, so the last one set is used.
     */
    @Test
    public void sessionsStartingWithinHalfAnHourAreDisabled() throws Exception {
        Booking booking = openBooking("fajar@example.com", "Fajar");
        ArrayList<Booking.DynamicRadioBtnDs> sessions = new ArrayList<>();
        for (int minutes : new int[]{10, 60, 90}) {
            LocalDateTime start = LocalDateTime.now().plusMinutes(minutes);
            booking.SelectedDate = start.toLocalDate().toString();
            sessions.add(booking.new DynamicRadioBtnDs("" + minutes, start.format(DateTimeFormatter.ofPattern("HH:mm")) + "-23:59", "5"));
        }
        LinearLayout rows = booking.RadioButtonNX2MatrixFashion(booking, sessions, 0);
        RadioGroup first = (RadioGroup) rows.getChildAt(0);
        assertFalse(first.getChildAt(0).isEnabled());
        assertTrue(first.getChildAt(1).isEnabled() && ((RadioGroup) rows.getChildAt(1)).getChildAt(0).isEnabled());
    }

    /**
     * Tapping the agreement text opens the stub server's terms page in a WebView, and its back
     * button finishes that screen.
     */
    @Test
    public void termsOpenInWebView() throws Exception {
        Booking booking = openBooking("gita@example.com", "Gita");
        click(booking, R.id.agreeTxt);
        WebViewActivity terms = next(booking, WebViewActivity.class);
        assertEquals("http://localhost:8080/terms", shadowOf((WebView) terms.findViewById(R.id.nyc_poi_webview)).getLastLoadedUrl());
        assertEquals("Terms and conditions", text(terms, R.id.titleTxt));
        click(terms, R.id.backBtn);
        assertTrue(terms.isFinishing());
    }

    @Test
    public void detailShowsQrCodeAndBooking() throws Exception {
        String key = logIn("hadi@example.com", "Hadi");
        String day = next(DayOfWeek.THURSDAY).toString();
        // Books through the server API instead of the form; the "+" in event_date stands for the
        // space before 10:30 in form encoding.
        JSONObject booked = post("booking", "apikey=" + key + "&longname=Hadi&phone=81234567&country_code=62&time_id=2"
                + "&event_date=" + day + "+10:30&visitors=hadi@example.com,tono@example.com&institution=").getJSONObject("data");
        android.content.Intent intent = new android.content.Intent().putExtra("notifValue", new Notif(booked));
        // BookDetail is built from a Notif made from the server's reply rather than from a booking
        // flow.
        BookDetail detail = Robolectric.buildActivity(BookDetail.class, intent).setup().get();

        Bitmap qr = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.qrImg)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR image's pixels are decoded with ZXing, and the text read must equal the reply's
        // qr_code.
        BinaryBitmap scanned = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(booked.getString("qr_code"), new QRCodeReader().decode(scanned).getText());
        assertEquals("Congratulations, Hadi!", text(detail, R.id.fronttitleTxt));
        assertEquals(": " + booked.getString("booking_code"), text(detail, R.id.bookingcodeTxt));
        assertEquals(": " + booked.getString("book_date"), text(detail, R.id.booktimeTxt));
        assertEquals(": Hadi", text(detail, R.id.fullnameTxt));
        assertEquals(": 81234567", text(detail, R.id.phoneTxt));
        assertEquals(": 2", text(detail, R.id.numvisitorTxt));
        // Visitors appear one per line, each with a leading space, separated by commas.
        assertEquals(" hadi@example.com,\n tono@example.com", text(detail, R.id.visitorTxt));
        click(detail, R.id.backBtn);
        assertTrue(detail.isFinishing());
    }
}
