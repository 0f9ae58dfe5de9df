/*
 * Stand-in for the YouTube Android Player API (not served by any registry here; on a device the
 * player is a renderer fed by the YouTube app). Only the members the app calls.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
