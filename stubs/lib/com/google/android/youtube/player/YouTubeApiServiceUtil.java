/* Plain stand-in for the YouTube Android Player API (not served by any registry here): the player service is absent on this device. */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
