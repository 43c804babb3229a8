/* Plain stand-in for the YouTube Android Player API (not served by any registry here): the player service is absent on this device. */
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void pause();

    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void setShowFullscreenButton(boolean show);

    void setOnFullscreenListener(OnFullscreenListener listener);

    interface Provider {
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
