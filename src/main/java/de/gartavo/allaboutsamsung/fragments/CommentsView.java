/*
 * Shows an article's comment thread in a WebView kept in static fields, so loadCommentsUrl can
 * navigate it from elsewhere once onCreateView has run. The link handler keeps comment-service and
 * Facebook login pages inside the view, sends site and YouTube links to MainActivity and other
 * links to external apps, and returns to the last comments URL after logout or a popup. A
 * JavaScript bridge named javaIF stores the name, email and website from the comment form in
 * private preferences. After each site page finishes loading, those values are written back into
 * the form fields.
 */
package de.gartavo.allaboutsamsung.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.json.JSONObject;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.util.Utils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CommentsView extends SherlockFragment {

	public static View view;
    public static WebView viewer;
    /**
     * Last URL passed to loadCommentsUrl; logout, the Facebook connect callback and popup closing
     * all return to it.
     */
    static String lastCommentsUrl;

    ProgressBar pd;

    /**
     * Activity of the latest view; javaIF reads preferences through it, so the bridge and its
     * getters need onCreateView to have run.
     */
    static SherlockFragmentActivity act;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.setUserVisibleHint(true);

		
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.comments_view, container, false);
        act = this.getSherlockActivity();

		//Layout laden und spezifische Elemente finden
		viewer = ((WebView) view.findViewById(R.id.cView));

		Utils.setWebViewSettings(viewer);

        if (ArticleViewer.isGalaxyNote(this.getSherlockActivity())) {
            viewer.getSettings().setTextZoom(90);
        }
		
		viewer.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView viewer, String url){
				Log.d("LOGOUT", "Loading url " + url);
                // Branch order matters: a Facebook link carrying "href=" loads in place before the
                // later Facebook rules, and logout or Facebook URLs are kept out of handleUri so
                // they reach their own branches.
                if (url.contains("facebook.com") & url.contains("href=")) {
                    viewer.loadUrl(url);
                } else if ((url.contains("newsportal.example") || url.contains("youtube.com/")) && !(url.contains("disqus.com/logout") || (url.contains("facebook.com")))) {
                    Uri mUri = Uri.parse(url);
                    MainActivity.handleUri(mUri, MainActivity.instance);
                } else if (url.contains("data:text")) {
                    viewer.loadUrl(url);
                    viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                } else if (url.endsWith("png") || url.endsWith("jpg")) {
					viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
					viewer.loadUrl(url);
                } else if (url.contains("disqus.com/logout")) {
                    Log.d("LOGOUT", "Logging out with url " + url);
                    // Removes all cookies held by CookieManager, not only the comment service's,
                    // before the comments page reloads.
                    CookieSyncManager.createInstance(act);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.removeAllCookie();

                    viewer.loadUrl(lastCommentsUrl);

                } else if (url.contains("facebook.com/connect/window_comm")) {
                    viewer.loadUrl(lastCommentsUrl);
                } else if (url.contains("facebook.com") && (url.contains("login") || url.contains("connect"))) {
                    viewer.loadUrl(url);
                } else if (!url.contains("disqus.com")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// No app can handle the url, ignore it
					}
					Log.d("FB URL", url);
                } else if (url.contains("disqus.com")) {
                    viewer.loadUrl(url);
				}
				return true;
			}

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the site's own pages get the bridge to the saved name, email and website.
                if ("newsportal.example".equals(Uri.parse(url).getHost())) {
                    view.addJavascriptInterface(new javaIF(), "javaIF");
                } else {
                    view.removeJavascriptInterface("javaIF");
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A failed load is replaced by a blank page.
                view.loadUrl("about:blank");
            }
		});

        viewer.setWebChromeClient(new WebChromeClient(){

            //When a popup window is closed, reload the comments page
            @Override
            public void onCloseWindow(WebView window) {
                window.loadUrl(lastCommentsUrl);
                super.onCloseWindow(window);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onProgressChanged(WebView viewer, int newProgress) {
                try{
            	// pd keeps the last bar found and is refreshed only while the fragment has an
            	// activity.
            	if(getSherlockActivity()!=null){
            		if(getSherlockActivity().findViewById(R.id.cProgress) != null)
    		        	pd = (ProgressBar) getSherlockActivity().findViewById(R.id.cProgress);
            	}

            	if (pd != null) {
                    pd.setProgress(newProgress);
                    if (newProgress < 100) {
                        pd.setVisibility(ProgressBar.VISIBLE);
                    }

                    if (newProgress == 100) {
                        pd.setVisibility(ProgressBar.GONE);

                        String url = viewer.getUrl();
                        // At completion, data pages and plain-http site pages get narrow columns
                        // and the three new-thread form fields filled from preferences.
                        // JSONObject.quote escapes the value, so a name like Ann "A" becomes "Ann
                        // \"A\"" and its quotes stay inside the string.
                        if (url.contains("data:text") || (url.startsWith("http://") && url.contains("newsportal.example"))) {
                            viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                            // Saved values are quoted as JavaScript string literals
                            viewer.loadUrl("javascript:document.getElementById('txtNameNewThread').value="
                                + JSONObject.quote(javaIF.getName()));
                            viewer.loadUrl("javascript:document.getElementById('txtEmailNewThread').value="
                                + JSONObject.quote(javaIF.getEmail()));
                            viewer.loadUrl("javascript:document.getElementById('txtURLNewThread').value="
                                + JSONObject.quote(javaIF.getWebSite()));
                        } else {
                            viewer.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                        }

		        	}//progressbar
		        }
	            }catch(NullPointerException e){
	            		e.printStackTrace();
	            }catch(IllegalStateException e){
	            		e.printStackTrace();
	            }
            }
        });
        
        // Registered once at creation; onPageStarted then adds or removes it for each page's host.
        viewer.addJavascriptInterface(new javaIF(),"javaIF");
		
        return view;
	}
	
	/**
	 * Its methods are called from page JavaScript, and the static getters are also called directly
	 * from onProgressChanged; all of them use act's "savedCredentials" preferences.
	 */
	static final class javaIF {

        @JavascriptInterface
        public void saveData(String name, String email, String website) {
            SharedPreferences settings = act.getSharedPreferences("savedCredentials", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            if (name != null && !name.equals("")) {
                editor.putString("name", name);
            }
            if (email != null && !email.equals("")) {
                editor.putString("email", email);
            }
            if (website != null && !website.equals("")) {
                editor.putString("website", website);
            }
            
            editor.commit();
        }

        @JavascriptInterface
        public static String getName() {
            SharedPreferences settings = act.getSharedPreferences("savedCredentials", Context.MODE_PRIVATE);
            String name = settings.getString("name", "");

            if (name.equals(null) || name.equals("")) {
                name = "";
            }

            return name;
        }

        @JavascriptInterface
        public static String getEmail() {
            SharedPreferences settings = act.getSharedPreferences("savedCredentials", Context.MODE_PRIVATE);
            String email = settings.getString("email", "");

            if (email.equals(null) || email.equals("")) {
                email = "";
            }

            return email;
        }

        @JavascriptInterface
        public static String getWebSite() {
            SharedPreferences settings = act.getSharedPreferences("savedCredentials", Context.MODE_PRIVATE);
            String WebSite = settings.getString("website", "");

            if (WebSite.equals(null) || WebSite.equals("")) {
                WebSite = "";
            }

            return WebSite;
        }
	}

    /**
     * Records the URL first so later returns go to it, then loads it into the static viewer, which
     * must already exist from onCreateView.
     */
    public static void loadCommentsUrl(String commentsUrl) {
        lastCommentsUrl = commentsUrl;
        viewer.loadUrl(commentsUrl);
    }
	
}
