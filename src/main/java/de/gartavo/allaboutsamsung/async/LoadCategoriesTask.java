/*
 * Loads the category list for the category screen, first from a JSON array stored in the
 * "CategoryJSON" preferences and then from the site's category index. onPreExecute parses any
 * stored array and binds it at once. doInBackground fetches the fresh array, stores it and builds
 * a new list off the UI thread. onPostExecute binds that list only if it has entries. Progress
 * goes to CategoryActivity's shared progress bar through its Handler, so background calls reach
 * the view as posted runnables. prepareData and setupListView serve both the stored and the fresh
 * path.
 */
package de.gartavo.allaboutsamsung.async;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.ContentEncodingHttpClient;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.CategoryActivity;
import de.gartavo.allaboutsamsung.adapters.CategoryAdapter;
import de.gartavo.allaboutsamsung.object.ListCategory;
import de.gartavo.allaboutsamsung.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadCategoriesTask extends AsyncTask<Void, Void, Boolean>{

	/**
	 * Raw body of the latest response that was read. It is static, so each task overwrites it, and
	 * a failed read leaves the earlier value in place.
	 */
	public static String jsonResponse = null;
	/**
	 * Categories parsed from the stored JSON. They are shown in onPreExecute and emptied once a
	 * fresh list is bound.
	 */
	private static List<ListCategory> cachedData = new ArrayList<ListCategory>();
	
	public static String pageID;
	boolean chTab = true;
	boolean loadGUID = false;
	boolean loadURL = false;
	
	Activity act = null;
	String url = null;
	
	/**
	 * Categories from the network. doInBackground fills this list and onPostExecute reads it. It
	 * stays empty when the fetch or the parse fails.
	 */
	List<ListCategory> data = new ArrayList<ListCategory>();
	CategoryAdapter listAdapter = null;
	/**
	 * A null hiddenSlugs becomes an empty list, so CategoryAdapter always receives a list.
	 */
	public LoadCategoriesTask(Activity activity, boolean hideConfig, List<String> hiddenSlugs){
		this.act = activity;
		this.hideConfig = hideConfig;
		if (hiddenSlugs != null) {
			this.hiddenSlugs = hiddenSlugs;
		} else {
			this.hiddenSlugs = new ArrayList<String>();
		}
	}
	
	private boolean hideConfig = false;
	private List<String> hiddenSlugs;
	
	/**
	 * At 100 the bar is set full and then hidden 200 ms later, so the full state is briefly
	 * visible. Any other value makes the bar visible and sets it. Every change is posted to the
	 * handler rather than applied directly, which lets doInBackground report progress.
	 */
	private void updateProgressBarWithHandler(final ProgressBar progressBar, Handler handler, final int percentage) {
		if (percentage == 100) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setProgress(percentage);
				}
			});
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}, 200L);
			
		} else {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(percentage);
				}
			});
		}
	}
	
	@Override 
	protected void onPreExecute(){
		updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 0);
		
		// doInBackground writes to this same file and key, so an open shows the last good list
		// before the network answers.
		SharedPreferences settings = act.getSharedPreferences("CategoryJSON", Context.MODE_PRIVATE);
		String strJsonCategories = settings.getString("categories", null);

		if (strJsonCategories != null) {
			try {
				JSONArray categories = new JSONArray(strJsonCategories);
				// cachedData is static, so it is shared by every task instance. It is emptied before
				// each fill, so an open after a failed load does not list the categories twice.
				cachedData.clear();
				prepareData(cachedData, categories);
				setupListView(cachedData, act, listAdapter, false, hideConfig, hiddenSlugs);
			
				updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 100);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) { }
		}
	}
    @Override
    protected Boolean doInBackground(Void... params) {
    	// The status starts as request timeout. A failed execute leaves response null, so it still
    	// takes the not-OK branch below.
    	int status = HttpStatus.SC_REQUEST_TIMEOUT;
   
    	HttpClient httpClient = new ContentEncodingHttpClient();
    	
        updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 5);
    	
        
		HttpGet request = new HttpGet("http://newsportal.example/?json=get_category_index");
		updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 15);
		
		HttpResponse response = null;
		InputStream content = null;
		
		try {
			response = httpClient.execute(request);
			
			updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 20);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// With a null response this throws, and the NullPointerException is swallowed, so
			// status keeps its timeout value.
			status = response.getStatusLine().getStatusCode();
			updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 25);

		} catch(NullPointerException e) { }
		
		// For any non-200 status the body is buffered and logged. With no response, the logged
		// text is empty.
		if (status != HttpStatus.SC_OK){
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			try {
				response.getEntity().writeTo(ostream);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			Log.e("HTTP CLIENT", ostream.toString());
		}
		
		try {
			content = response.getEntity().getContent();
			updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 30);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 40);

			jsonResponse = Utils.inputStreamToString(content);
			updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 50);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//Cache data

		SharedPreferences settings = act.getSharedPreferences("CategoryJSON", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		try {
			// Only a body whose status field is "ok" replaces the stored array. editor.clear()
			// drops every other key in the CategoryJSON file. On a parse failure data stays empty,
			// and onPostExecute keeps the stored list.
			JSONObject jsonResp = new JSONObject(jsonResponse);
			if (jsonResp.getString("status").equals("ok")) {
				JSONArray categories = jsonResp.getJSONArray("categories");
				editor.clear();
				editor.putString("categories", categories.toString());
				editor.commit();
				
				updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 70);
				
				prepareData(data, categories);
				
				updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 80);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) { 
			e.printStackTrace();
		}
		
		
		// Returns true in every case. onPostExecute judges success by whether data has entries,
		// not by this value.
		return true;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 90);
		// Passes true so the static cache list is emptied once the fresh list is bound. A failed
		// load leaves the stored list in place.
		if (!data.isEmpty())
			setupListView(data, act, listAdapter, true, hideConfig, hiddenSlugs);
    	updateProgressBarWithHandler(CategoryActivity.proCat, CategoryActivity.handler, 100);
    }
    

    
    /**
     * Picks the dark or light row layout from the "useDarkColors" preference, builds a new
     * CategoryAdapter over finalData and sets it on the CatList view. It is static so that it can
     * clear cachedData directly.
     */
    private static void setupListView(List<ListCategory> finalData, Activity act, CategoryAdapter listAdapter, boolean clearCachedData, boolean hideConfig, List<String> hiddenSlugs) {
		ListView catList = (ListView) act.findViewById(R.id.CatList);
		
    	if (act != null && finalData != null) {
    		SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(act);
			if (pfMan.getBoolean("useDarkColors", false)) {
				listAdapter = new CategoryAdapter(act, finalData, R.layout.catlist_dark, hideConfig, hiddenSlugs);
			} else {
				listAdapter = new CategoryAdapter(act, finalData, R.layout.catlist, hideConfig, hiddenSlugs);
			}
		
			// True only from onPostExecute, where finalData is the fresh list. Clearing therefore
			// never empties the list that the new adapter holds.
			if (clearCachedData) 
				cachedData.clear();
			
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
			
			catList.setAdapter(listAdapter);		
    	}
    }
    
    /**
     * Appends to listData. An "all articles" entry with an empty slug comes first, and only when
     * the array has at least one element, so an empty array adds nothing. Each label is the
     * HTML-decoded title plus the post count: title "Phones" with post_count 12 becomes "Phones
     * (12 " plus the articles string plus ")". JSON errors propagate to the caller.
     */
    private void prepareData(List<ListCategory> listData, JSONArray mCategories) throws NumberFormatException, JSONException {
		for(int i = 0; i < mCategories.length(); i++) {
        	JSONObject mCategory = mCategories.getJSONObject(i);
        	
        	if(i == 0)
        		listData.add(new ListCategory(act.getString(R.string.allArticles), ""));
        	
        	String title = mCategory.getString("title");
        	// "".contains(title) is true only for an empty title, so categories without a title
        	// are skipped.
        	if (!"".contains(title))
        		listData.add(new ListCategory((Html.fromHtml(mCategory.getString("title"))) + " ("+ mCategory.getString("post_count") + " " + act.getString(R.string.articles) + ")", mCategory.getString("slug")));
        }
    }
}
