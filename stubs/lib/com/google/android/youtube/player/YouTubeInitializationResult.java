/* Plain stand-in for the YouTube Android Player API (not served by any registry here): the player service is absent on this device. */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING
}
