/*
 * Plain stand-in for the app's ad boundary: no ad service exists here, so no ads are shown.
 */
package de.gartavo.allaboutsamsung.async;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class LoadAd {

	public static void shouldShowAds(Context context, Callbacks.StateListener listener) {
		listener.onResult(false);
	}

	public static void initAd(Activity activity, View view) {
	}
}
