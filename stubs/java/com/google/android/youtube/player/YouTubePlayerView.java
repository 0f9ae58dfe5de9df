/*
 * Stand-in for the YouTube Android Player API: a view that shows the id of the cued video
 * instead of playing it, and whose player reports fullscreen changes to its listener.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider, YouTubePlayer {
    private OnFullscreenListener fullscreenListener;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        listener.onInitializationSuccess(this, this, false);
    }

    public void cueVideo(String videoId) {
        setText("▶ " + videoId);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreenListener != null) fullscreenListener.onFullscreen(fullscreen);
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
        fullscreenListener = listener;
    }
}
