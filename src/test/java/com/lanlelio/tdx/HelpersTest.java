/*
 * Exercises the support helpers through a started activity's Actions object: duplicates, e-mail
 * checks, case-insensitive matching, array removal, minute differences, quote escaping, image
 * sizing and stored maps. It also covers the loading dialog, drawing a round-cornered image, and a
 * font override with a missing file.
 */
package com.lanlelio.tdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.junit.Test;

import support.Actions;
import support.LoadingBars;
import support.RoundCornersImageView;
import support.TypefaceUtil;

public class HelpersTest extends AppDriver {
    @Test
    public void actionsChecksAndStoredMaps() {
        Actions act = start().act;
        // Empty strings are not counted as duplicates, so two blank entries alone give false.
        assertTrue(act.hasDuplicate(new String[]{"a@b.co", "", "a@b.co"}));
        assertFalse(act.hasDuplicate(new String[]{"a@b.co", "", ""}));
        assertTrue(act.hasDuplicate(new int[]{3, 1, 3}));
        assertTrue(act.isValidEmail("a@b.co"));
        assertFalse(act.isValidEmail("a@b") || act.isValidEmail(""));
        // "AREA" matches "Cinema Area", so the match ignores case.
        assertTrue(act.containsAny("Cinema Area", new String[]{"x", "AREA"}));
        assertArrayEquals(new String[]{"a", "c"}, act.RemoveArray(new String[]{"a", "b", "c"}, new String[]{"b"}));
        // From 10:00 to 11:30 on the same day is 90 minutes.
        assertEquals(90, act.DifferentMinute("2026-12-18 10:00:00", "2026-12-18 11:30:00"));
        // A single quote is doubled.
        assertEquals("O''Neil", Actions.escape("O'Neil", false));
        // The width is given in dp and comes back converted to pixels through dpToPx.
        LinearLayout.LayoutParams size = (LinearLayout.LayoutParams) act.CreateImage(R.drawable.placeholder, 40, 20, 0).getLayoutParams();
        assertEquals(Actions.dpToPx(40), size.width);

        HashMap<String, Object> map = new HashMap<>();
        map.put("lang", "en");
        map.put("visits", 3);
        act.SaveMap("general", "settings", map);
        assertTrue(act.CheckMap("general", "settings"));
        assertEquals("en", act.GetMap("general", "settings").get("lang"));
        assertEquals(3, act.GetMap("general", "settings").get("visits"));
        assertFalse(act.RemoveMap("general", "settings"));
    }

    @Test
    public void loadingBarsRoundCornersAndFonts() {
        MainActivity main = home();
        ProgressDialog wait = LoadingBars.show(main);
        wait.show();
        assertEquals("Please wait…", shadowOf(wait).getMessage().toString());
        assertFalse(shadowOf(wait).isCancelable());

        RoundCornersImageView image = main.findViewById(R.id.bookingBtn);
        // Drawing into a bitmap of the view's own size passes if it throws nothing.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));

        Typeface before = Typeface.DEFAULT;
        // With the font file absent, Typeface.DEFAULT stays the very same object.
        TypefaceUtil.overrideFont(main, "DEFAULT", "fonts/missing.ttf");
        assertSame(before, Typeface.DEFAULT);
    }
}
