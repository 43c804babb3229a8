/*
 * Fetches the site's front page with Jsoup, takes the first div with id "event", cleans it and
 * prefixes a style block. The result is shown in featuredWebView. doInBackground only fills
 * eventStr. onPostExecute loads it into the WebView sized to its content, or collapses the view to
 * height 0 when nothing was found. addLoad(12) in onPreExecute and removeLoad(12) in onPostExecute
 * bracket the load in ProgressManager.
 */
package de.gartavo.allaboutsamsung.async;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.ProgressManager;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;

public class LoadFeaturedTask extends AsyncTask<Void, Void, Boolean>{


	/**
	 * Stays null unless a div#event was found and cleaned. onPostExecute treats null as no
	 * featured item.
	 */
	String eventStr = null;
	
	SherlockFragmentActivity act;
	public LoadFeaturedTask(SherlockFragmentActivity activity){
		act = activity;
	}
	
	@Override
	protected void onPreExecute(){
		ProgressManager.addLoad(12);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		WebView webView = ((WebView) act.findViewById(R.id.featuredWebView));
		if (eventStr != null) {
			try {
				webView.loadData(eventStr, "text/html; charset=UTF-8", "utf-8");
				webView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				webView.requestLayout();
				webView.invalidate();
			} catch (NullPointerException e) { }
		} else {
			if (webView != null) {
				// Height 0 hides the view while leaving it in the layout.
				webView.getLayoutParams().height = 0;
				webView.requestLayout();
				webView.invalidate();
			}
		}
		
		ProgressManager.removeLoad(12);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Document doc = null;
		try {
			doc = Jsoup.connect("http://newsportal.example/index.php").get();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (doc != null && act != null) {
			Element event = doc.select("div#event").first();
			
			if (event != null) {
				// The relaxed whitelist plus the div id keeps the #event selectors in the prefixed
				// style matching. The base URI resolves relative links.
				eventStr = Jsoup.clean(event.outerHtml(), doc.baseUri(), Whitelist.relaxed().addAttributes("div", "id"));
				if (eventStr != null) {
					SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(act);
		  			// The dark variant adds a black page background and a pale yellow box. The
		  			// light variant has a white box and scales images to full width.
		  			if (pfMan.getBoolean("useDarkColors", false)) {
		  				
		  				//If we use dark colors we have to adjust the css for the featured article
		  				eventStr = "<style type=\"text/css\"> html {background: #000000;} #event {background:#FFFFA6; padding:5px 10px; box-shadow:inset 0 0 15px rgba(89,89,0,0.3),1px 2px 2px rgba(0,0,0,0.1); color:#000;}</style>" + eventStr;
		  			} else {
		  				eventStr = "<style type=\"text/css\"> #event {background:#FFFFFF; padding:5px 10px; box-shadow:inset 0 0 15px rgba(89,89,0,0.3),1px 2px 2px rgba(0,0,0,0.1); color:#000;} #event img {width:100%; height:auto;}</style>" + eventStr;
		  			}
				}
			}
		}
		return true;
	}

}
