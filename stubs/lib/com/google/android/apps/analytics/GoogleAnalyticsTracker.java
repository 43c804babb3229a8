/* Plain stand-in for Google Analytics' tracker (not served by any registry here): it records nothing and sends nothing. */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void startNewSession(String accountId, Context context) {
    }

    public boolean setCustomVar(int index, String name, String value) {
        return true;
    }

    public void trackPageView(String page) {
    }

    public boolean dispatch() {
        return false;
    }

    public void stopSession() {
    }
}
