/*
 * Hosts the article WebView in a fragment: onCreateView inflates it, enables JavaScript, plugins,
 * multiple windows and, on newer releases, pinch zoom, then attaches clients that route links and
 * track progress. Link routing sends YouTube links to a player, comment anchors to another pager
 * page, images to an image viewer, site links to MainActivity.handleUri and others to external
 * apps, so only data and asset pages load inside the view. The chrome client drives the activity's
 * progress bar and picks the layout algorithm when a page finishes. isGalaxyNote is shared with
 * other fragments to shrink text.
 */
package de.gartavo.allaboutsamsung.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.TabManager;
import de.gartavo.allaboutsamsung.util.Utils;

@SuppressLint("SetJavaScriptEnabled")
public class ArticleViewer extends SherlockFragment{

    public String currenturl;

	public WebView viewer;
    private ProgressBar pd;

	public String lastData = null;
	
	public static int counter = 2;

    // Context of the activity this view was last created in
    static Context sContext = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.setUserVisibleHint(true);

		
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
			// We have different layouts, and in one of them this
			// fragment's containing frame doesn't exist.  The fragment
			// may still be created from its saved state, but there is
			// no reason to try to create its view hierarchy because it
			// won't be displayed.  Note this is not needed -- we could
			// just run the code below, where we would create and return
			// the view hierarchy; it would just never be used.
			return null;
		}

        // Stored statically so the image branch of the link handler can pass it to
        // Utils.showImage; each view creation replaces it.
        sContext = this.getSherlockActivity();
		
		View V = inflater.inflate(R.layout.articleviewer, container,false);
		
		viewer = ((WebView) V.findViewById(R.id.aview));
		WebSettings settings = viewer.getSettings();
        settings.setJavaScriptEnabled(true);

        //Allow the page to open an url in a new tab by opening a new WebView
        settings.setSupportMultipleWindows(true);

        // Plugins are switched on through PluginState above API 8 and through the older boolean
        // setter otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            settings.setPluginState(WebSettings.PluginState.ON);
        else
            settings.setPluginsEnabled(true);

        //Die Einstellungen für die Zoombarkeit
		viewer.getSettings().setSupportZoom(false);
            // Above API 10 the zoom support turned off just before is turned back on, with pinch
            // zoom but no on-screen zoom buttons; older releases keep zoom off.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);
                settings.setUseWideViewPort(true);
                settings.setEnableSmoothTransition(true);
            }

        // Galaxy note auf 90% Textgröße
        if (isGalaxyNote(this.getSherlockActivity())) {
            settings.setTextZoom(90);
        }
		
        viewer.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d("LoadArti", "Loading resource " + url);
                super.onLoadResource(view, url);
            }

            @Override
            //proceed start of the loading
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Generated content (data: URLs and bundled assets) is laid out in narrow columns
                // at device width instead of as a zoomed-out wide page.
                if (url.contains("data:text") || url.contains("android_asset")) {
                    view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                    view.getSettings().setUseWideViewPort(false);
                    view.getSettings().setLoadWithOverviewMode(false);
                }

                super.onPageStarted(view, url, favicon);
            }

			// Returning true for every URL stops the WebView from navigating by itself; only the
			// data/asset branch loads into this view, and the first matching branch wins.
			@Override
			public boolean shouldOverrideUrlLoading(WebView viewer, String url){

                Log.d("LoadArti", "Loading url " + url);
                if (url.contains("youtube.com") && url.contains("v=")) {
                    // The ID is up to 11 characters after the first "v=": for
                    // ".../watch?v=abcdefghijk&t=5" the substring is "abcdefghijk"; a shorter tail
                    // is cut at the URL end.
                    int idStarts = url.indexOf("v=") + 2;
                    String VIDEO_ID = url.substring(idStarts, Math.min(idStarts + 11, url.length()));
                    Log.d("yTEmbeds", VIDEO_ID);
                    Utils.launchYouTubePlayer(VIDEO_ID, MainActivity.instance);
                } else if (url.endsWith("idc-container") || url.endsWith("disqus_thread")) {
                    MainActivity.pager.setCurrentItem(TabManager.getID(getSherlockActivity(), 3));
                } else if (url.contains("data:text") || url.contains("android_asset")) {
                	viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                    viewer.getSettings().setUseWideViewPort(false);
                    viewer.getSettings().setLoadWithOverviewMode(false);
                	viewer.loadUrl(url);
                } else if (url.endsWith("png") || url.endsWith("jpg")) {
                    Utils.showImage(sContext, url);
                } else if (url.contains("http://newsportal.example") && !url.endsWith("?noparse")) {
                    Uri mUri = Uri.parse(url);
                    MainActivity.handleUri(mUri, getSherlockActivity());
                } else {
                    // When no installed app takes the URL, the tap does nothing.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the url, ignore it
                    }
                }
                return true;
			}
			
		});
        viewer.setWebChromeClient(new WebChromeClient(){

            //If there's an url to be opened in a new tab, just open it in the current one
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The popup's content goes into a fresh WebView returned through the transport
                // message; it is not added to any layout here.
                WebView dialog = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(dialog);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onProgressChanged(WebView viewer, int progress) {
                try {
                    // The bar is looked up on each call; if the activity has none, the previously
                    // found bar, or null, is kept.
                    if(getSherlockActivity().findViewById(R.id.progressbar) != null)
            			pd = (ProgressBar) getSherlockActivity().findViewById(R.id.progressbar);

            		ViewPager pager = MainActivity.pager;

            		if (pd != null) {
                        // The bar is made visible only while the pager shows the position
                        // TabManager.getID returns for 2; progress is still recorded when it stays
                        // hidden.
                        if (progress < 100 && pd.getVisibility() == ProgressBar.GONE && pager.getCurrentItem() == TabManager.getID(MainActivity.instance, 2)) {
                            pd.setVisibility(ProgressBar.VISIBLE);
                        }

                        pd.setProgress(progress);
                        if (progress == 100) {
                            pd.setVisibility(ProgressBar.GONE);

                            String url = viewer.getUrl();
                            // At completion, data pages and plain-http site pages that are not
                            // images get narrow columns; everything else, https pages included,
                            // gets the normal layout.
                            if (url.contains("data:text") || (url.startsWith("http://") && url.contains("newsportal.example") && !(url.endsWith("png") || url.endsWith("jpg")))) {
                                viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                            } else {
                                viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                            }
                        }
            		} //progressbar
            	}catch(NullPointerException e){
            		// A NullPointerException anywhere in the update, for example with no attached
            		// activity or a null URL, is printed and the update dropped.
            		e.printStackTrace();
            	}
			}
		});
		return V;
	}

    public interface backButtonListenerAW {
        public void backButtonAW();
    }

    /**
     * Converts the screen size from pixels to dp and matches it exactly against 640×360 or 640×400
     * in either orientation, on API 14 or later. For example 1280×720 px at density 2.0 gives
     * 640×360 dp and matches; a non-integral dp size fails the exact float comparison.
     */
    public static boolean isGalaxyNote(Activity act) {
        Display display = act.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = act.getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        float dpHeight = outMetrics.heightPixels / density;

        return (((dpWidth == 640 && dpHeight == 360) || (dpWidth == 640 && dpHeight == 400)
                || (dpWidth == 400 && dpHeight == 640) || (dpWidth == 360 && dpHeight == 640))
                && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2));
    }

}
