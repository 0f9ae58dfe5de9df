/*
 * Checks the content pages that open from the home screen. The tests cover the content type each
 * button asks for, the page text, video label and cards, a card's detail page and back navigation,
 * pull-to-refresh, sharing, and home images loading again after a page is gone.
 */
package com.lanlelio.tdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import oop.Content;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContentTest extends AppDriver {
    /** Opens a content page from its home button and waits for its title. */
    static ContentView open(int button, String title) {
        MainActivity main = home();
        click(main, button);
        ContentView content = next(main, ContentView.class);
        // The title is filled from the server's reply, so the returned page already shows its
        // content.
        waitFor(() -> text(content, R.id.titleTxt).equals(title));
        return content;
    }

    @Test
    public void homeButtonsOpenTheirContentType() {
        MainActivity main = home();
        int[] buttons = {R.id.cinemaBtn, R.id.hallwayBtn, R.id.homeExpBtn, R.id.mobilityExpBtn, R.id.enterpriseExpBtn};
        // Types pair by index with the buttons; getNextStartedActivity removes each intent it
        // returns, so every loop pass reads the one just started.
        String[] types = {"CA", "HA", "HE", "ME", "EGE"};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            assertEquals(types[i], shadowOf(main).getNextStartedActivity().getStringExtra("type"));
        }
    }

    @Test
    public void contentPageShowsTextVideoAndCards() throws Exception {
        ContentView content = open(R.id.mobilityExpBtn, "Mobility experience");
        assertEquals("Smart transport and the connected car.", text(content, R.id.detailTxt));
        assertEquals("▶ tdx-me", text(content, R.id.youtubeView));
        RecyclerView cards = content.findViewById(R.id.recyclerView);
        waitFor(() -> cards.getChildCount() == 3);
        // screen joins visible texts with newlines. Card 1 shows one line fewer than its
        // neighbours.
        assertEquals("Highlights\nStart here\nStart here in the mobility experience.\n", screen(cards.getChildAt(0)));
        assertEquals("Try it yourself\nTry it yourself in the mobility experience.\n", screen(cards.getChildAt(1)));
        assertEquals("Behind the scenes\nHow it works\nHow it works in the mobility experience.\n", screen(cards.getChildAt(2)));
        // The divider shows under the middle card and is GONE on the last card.
        assertTrue(cards.getChildAt(1).findViewById(R.id.lineView).isShown());
        assertEquals(View.GONE, cards.getChildAt(2).findViewById(R.id.lineView).getVisibility());
        // Round-trips a card through a Parcel; rewinding to position 0 is needed before reading it
        // back.
        Parcel parcel = Parcel.obtain();
        content.ContentArray.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Parcelable copy = Content.CREATOR.createFromParcel(parcel);
        assertEquals("Try it yourself", ((Content) copy).getTitle());

        // Tapping a card switches to page2 with that card's text and image. The first back returns
        // to the list, and the second finishes the activity.
        cards.getChildAt(1).findViewById(R.id.cardView).performClick();
        assertTrue(shown(content, R.id.page2) && !shown(content, R.id.page1));
        assertEquals("Try it yourself in the mobility experience.", text(content, R.id.page2Txt));
        waitFor(() -> loaded(content.findViewById(R.id.page2Img)));
        back(content);
        assertTrue(shown(content, R.id.page1));
        back(content);
        assertTrue(content.isFinishing());
    }

    @Test
    public void pullReloadsAndShareOpensChooser() throws Exception {
        ContentView content = open(R.id.cinemaBtn, "Cinema area");
        // Clearing the title lets the wait see the refresh fill it again.
        type(content, R.id.titleTxt, "");
        pull(content.findViewById(R.id.swiperefresh));
        waitFor(() -> text(content, R.id.titleTxt).equals("Cinema area"));
        click(content, R.id.shareBtn);
        Intent chooser = shadowOf(content).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is carried inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content.getString(R.string.share_body), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(content.getString(R.string.share_title), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Opens a content page and takes it through its whole lifecycle to destroy. The cinema image
     * on home is then cleared and refreshed, and must load again afterwards.
     */
    @Test
    public void homeImagesLoadAfterAPageIsClosed() throws Exception {
        MainActivity main = home();
        click(main, R.id.cinemaBtn);
        ActivityController<ContentView> page = Robolectric.buildActivity(ContentView.class, shadowOf(main).getNextStartedActivity()).setup();
        back(page.get());
        page.pause().stop().destroy();
        ImageView image = main.findViewById(R.id.cinemaImg);
        image.setImageDrawable(null);
        pull(main.findViewById(R.id.swiperefresh));
        waitFor(() -> loaded(image));
    }
}
