/*
 * Opens the site's live page in a full-screen WebView configured by Utils.setWebViewSettings.
 */
package de.gartavo.allaboutsamsung;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

import de.gartavo.allaboutsamsung.util.Utils;

/**
 * Shows the site's live page.
 */
public class LiveView extends SherlockActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView liveView = new WebView(this);
        Utils.setWebViewSettings(liveView);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        liveView.setWebViewClient(new WebViewClient());
        setContentView(liveView);
        liveView.loadUrl("http://live.newsportal.example/");
    }
}
