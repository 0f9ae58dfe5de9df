/*
 * Stand-in for the YouTube Android Player API: the reasons a player fails to start.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
