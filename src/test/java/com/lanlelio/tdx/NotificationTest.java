package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.util.ArrayList;

import oop.Notif;

import org.json.JSONObject;
import org.junit.Test;

public class NotificationTest extends AppDriver {
    static String book(String key, String visitors) throws Exception {
        return post("booking", "apikey=" + key + "&longname=Ika&phone=81234567&country_code=62&time_id=4&event_date="
                + BookingTest.next(DayOfWeek.WEDNESDAY) + "+15:00&visitors=" + visitors + "&institution=").getJSONObject("data").getString("booking_code");
    }

    static String cardText(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void myBookingsShowAsCardsThatOpenTheirDetail() throws Exception {
        String key = logIn("ika@example.com", "Ika");
        String code = book(key, "ika@example.com");
        MainActivity main = start();
        click(main, R.id.notifBtn);
        RecyclerView list = main.findViewById(R.id.notifList);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("Your booking successful", cardText(card, R.id.titleTxt));
        assertEquals(main.getColor(R.color.green), ((ColorDrawable) card.findViewById(R.id.headerView).getBackground()).getColor());
        assertEquals(": " + code, cardText(card, R.id.codeTxt));
        assertEquals(": 1", cardText(card, R.id.visitorTxt));
        card.performClick();
        assertEquals(": " + code, text(next(main, BookDetail.class), R.id.bookingcodeTxt));

        book(key, "a@example.com,b@example.com");
        pull(main.findViewById(R.id.swiperefresh));
        waitFor(() -> list.getChildCount() == 2);
        back(main);
        assertTrue(shown(main, R.id.homeScreen));
    }

    @Test
    public void eachStatusHasItsColourAndTitle() throws Exception {
        logIn("joni@example.com", "Joni");
        MainActivity main = start();
        click(main, R.id.notifBtn);
        RecyclerView list = main.findViewById(R.id.notifList);
        String[] statuses = {"-2", "-1", "0", "1"};
        int[] colours = {R.color.red, R.color.gray, R.color.green, R.color.black};
        String[] titles = {"cancelled", "expired", "successful", "finished"};
        ArrayList<Notif> notifs = new ArrayList<>();
        for (String status : statuses)
            notifs.add(new Notif(new JSONObject("{booking_status:'" + status + "',book_date:'2026-12-01 10:00:00',booking_code:'TDX1',"
                    + "visitors:'a@b.co',event_date:'2026-12-02 09:00',qr_code:'q',longname:'J',phone:'1',country_code:'62'}")));
        Notification.NotifAdapter adapter = main.notifFragment.new NotifAdapter(notifs);
        for (int i = 0; i < statuses.length; i++) {
            Notification.NotifAdapter.NotifHolder holder = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals("Your booking " + titles[i], cardText(holder.itemView, R.id.titleTxt));
            assertEquals(main.getColor(colours[i]), ((ColorDrawable) holder.itemView.findViewById(R.id.headerView).getBackground()).getColor());
        }
        Parcel parcel = Parcel.obtain();
        notifs.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("62", Notif.CREATOR.createFromParcel(parcel).getCountryCode());
    }
}
