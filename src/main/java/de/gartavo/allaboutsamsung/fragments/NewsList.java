/*
 * Shows the news feed as a list that loads in pages of listItems rows through background tasks.
 * Paging position, the current source and the load gates live in static fields that are shared
 * with the activities and tasks. onCreateView inflates a light or dark layout and, unless an
 * earlier feed task is still running, starts the first load: search results for a search intent,
 * otherwise the main feed. It then sets up the featured-stories web view and refreshes the
 * widgets. Reaching the list end calls nextPage, and pulling the list down calls reload, which
 * clears every filter and starts again at offset zero.
 */
package de.gartavo.allaboutsamsung.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockListFragment;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.CategoryActivity;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.StackWidgetProvider;
import de.gartavo.allaboutsamsung.WidgetReceiver;
import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.async.LoadAd;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.async.LoadFeaturedTask;
import de.gartavo.allaboutsamsung.async.LoadNewsListTask;
import de.gartavo.allaboutsamsung.listeners.PullListener;
import de.gartavo.allaboutsamsung.rss.RSSFeed;
import de.gartavo.allaboutsamsung.util.Utils;

public class NewsList extends SherlockListFragment
		implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	public WebView featureWebView;
	
	public static NewsAdapter adapter;
	
	/**
	 * Count of rows skipped before the current page: nextPage adds listItems (0, 20, 40, …) and
	 * reload resets it to 0.
	 */
	public static int articleOffset		= 0;
	public static final int listItems	= 20;
	public static RSSFeed myRssFeed 	= null;
	public static String article 		= null;
	/**
	 * Height of the featured web view, recorded when its page finishes loading in portrait;
	 * onConfigurationChanged applies it again when the display is back in portrait.
	 */
	public static int portraitHeight 	= 0;
	public static String query 			= null;
	public static String firstArticle 	= null;
	public static int failCount 		= 0;
	/**
	 * Together with lastSetSize, this gates onScroll: another page is requested only while nothing
	 * is loading and the last set was full. lastSetSize starts at listItems so the first scroll to
	 * the end can page.
	 */
	public static boolean isLoading 	= false;
	public static int lastSetSize 		= listItems;
	
	public int listPosition;
	
	public View view;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState); 
		setUserVisibleHint(true);
	}
	
	/**
	 * Hooks the pull-to-refresh gesture onto the list's touch events, with the activity's refresh
	 * bar showing pull progress.
	 */
	public void notifyLoaded()
	{
		final ListView listView = this.getListView();
		
		PullListener.OnPercentageChangeListener listener = new PullListener.OnPercentageChangeListener()
		{
			// Each call to notifyLoaded makes a fresh listener, so this flag allows at most one
			// reload per listener even if the percentage keeps rising.
			boolean reachedOneHundred = false;
			
			@Override
			public void onPercentageChange(PullListener listener, double percentage)
			{
				// Fires just short of a full pull. For example, 99.5 triggers the reload, while
				// 98.0 does not.
				if (percentage > 98 && !reachedOneHundred)
				{
					reachedOneHundred = true;
					reload();
					listener.onPullEnded();
				}
			}
		};
		
		listView.setOnTouchListener(new PullListener(getSherlockActivity(),listView,(ProgressBar)getSherlockActivity().findViewById(R.id.refreshBar), listener));
	}

	/**
	 * The guid comes from the row's tag, so every row view must carry a NewsAdapter.ViewHolder.
	 * listPosition remembers the tapped row.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Get Objects
		String guid = ((NewsAdapter.ViewHolder) v.getTag()).guid;

		listPosition = position;
		// Launch Background Thread to load article
		new LoadArticleTask(getSherlockActivity(), true, guid, null, false).execute();
	}

	/**
	 * Offers Share and Read; the dialog's item indexes 0 and 1 follow the order of the two add
	 * calls. Returning true consumes the long press.
	 */
	public boolean onItemLongClick(final AdapterView<?> listView, View view,
			final int position, final long id) {
		// Prompt user for action. Resources can be found in strings.xml
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				MainActivity.instance, android.R.layout.select_dialog_item);
		adapter.add(MainActivity.instance.getString(R.string.shareArticle));
		adapter.add(MainActivity.instance.getString(R.string.read));

		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					// The share work, including the call to Utils.shortenUrl, runs on a new thread
					// rather than in the dialog callback. Title and guid are read from the list's
					// own adapter at the pressed position.
					Runnable netTask = new Runnable() {
						@Override
						public void run() {
							// Share Article operations go here
							NewsAdapter adapter = (NewsAdapter) listView.getAdapter();
							String inputUrl = "http://articles.example/?p="
									+ adapter.getGuid(position);

							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, "\""
									+ adapter.getTitle(position) + "\" "
									+ getString(R.string.readOnSite));
							i.putExtra(Intent.EXTRA_TEXT, Utils.shortenUrl(inputUrl));
							startActivity(Intent.createChooser(i,
									getString(R.string.shareArticle)));
						}
					};
					Thread netThread = new Thread(netTask);
					netThread.start();
					break;
				case 1:
					// Read Article operations go here
					onListItemClick((ListView) listView, view, position, id);
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

		return true;
	}

	/**
	 * The offset is advanced before the task starts. The first matching non-empty source wins, so
	 * a leftover category slug or tag takes priority over a search.
	 */
	public void nextPage() {
		NewsList.firstArticle = null;
		articleOffset += listItems;
		// The source is picked in this order: category slug, then tag, then search query, then the
		// main feed. Each one passes its own load kind.
		if (CategoryActivity.catSlug != null && !CategoryActivity.catSlug.equals("")) {
			new LoadNewsListTask(MainActivity.instance, CategoryActivity.catSlug, LoadNewsListTask.LOAD_CATEGORY).execute();
		} else if (CategoryActivity.tag != null && !CategoryActivity.tag.equals("")) {
			new LoadNewsListTask(MainActivity.instance, CategoryActivity.tag, LoadNewsListTask.LOAD_TAG).execute();
		} else if (query != null && !query.equals("")) {
			// The search branch passes MainActivity.curQuery, which onCreateView sets to the same
			// value as query.
			new LoadNewsListTask(MainActivity.instance, MainActivity.curQuery, LoadNewsListTask.LOAD_SEARCH).execute();
		} else {
			new LoadNewsListTask(getSherlockActivity(),null,LoadNewsListTask.LOAD_NEWS).execute();
		}
		// Page tracking is sent only when a tracker has been set.
		if(MainActivity.tracker != null) {
			MainActivity.tracker.setCustomVar(1, "MobileApp", "Android");
			MainActivity.tracker.trackPageView("/");
			MainActivity.tracker.dispatch();
		}
		
	}

	/**
	 * Portrait is judged from display metrics (width less than height, e.g. 720×1280), not from
	 * newConfig. Only that case restores the stored height and reloads the web view; landscape
	 * leaves it as it is.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		final Display display = MainActivity.instance.getWindowManager().getDefaultDisplay();
		final DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		if (outMetrics.widthPixels < outMetrics.heightPixels) {
			// Portrait Mode
			ViewGroup.LayoutParams params = featureWebView.getLayoutParams();
			params.height = portraitHeight;
			featureWebView.setLayoutParams(params);
			featureWebView.reload();
		}
		super.onConfigurationChanged(newConfig);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
			// Currently in a layout without a container, so no
			// reason to create our view.
			return null;
		}
		else
		{
			// Falls back to the light layout when the preference is unset.
			boolean useDarkColors = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getBoolean("useDarkColors", false);
			
			if (useDarkColors)
				view = inflater.inflate(R.layout.tab_frag2_layout_black, container, false);
			else
				view = inflater.inflate(R.layout.tab_frag2_layout, container, false);
		}
		
		if ((MainActivity.netRssTask != null && MainActivity.netRssTask.getStatus() == AsyncTask.Status.FINISHED)
				|| MainActivity.netRssTask == null) {
			final Intent intent = getSherlockActivity().getIntent();
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

				// Clearing the category slug and tag lets nextPage's order reach the search
				// branch, so later pages stay on the search results.
				LoadNewsListTask.postQuery = "";

				CategoryActivity.catSlug = null;
				CategoryActivity.tag = null;

				query = intent.getStringExtra(SearchManager.QUERY);
				new LoadNewsListTask(getSherlockActivity(), query, LoadNewsListTask.LOAD_SEARCH).execute();
				MainActivity.curQuery = query;

				// Closes the non-search MainActivity recorded in the else branch, leaving this
				// search instance.
				if (MainActivity.nonSearchMainAct != null)
					MainActivity.nonSearchMainAct.finish();
			} else {
				query = null;
				MainActivity.nonSearchMainAct = MainActivity.instance;
				new LoadNewsListTask(getSherlockActivity(), null, LoadNewsListTask.LOAD_NEWS)
						.execute();
			}
		}

		// Load Featured Stories
		initFeatureWebView();

		// update the AppWidget information
		updateWidgets(getSherlockActivity());

		LoadAd.initAd(MainActivity.instance, view);

		return view;
	}

	/**
	 * Sends one update broadcast to each widget provider. Each broadcast carries that provider's
	 * current widget ids from AppWidgetManager. It is static, so any Context can trigger it.
	 */
	public static void updateWidgets(Context context) {
		// Notify the list widgets of the data change
		Intent intent = new Intent(context, WidgetReceiver.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ComponentName provider = new ComponentName(context,
				WidgetReceiver.class);
		int[] ids = AppWidgetManager.getInstance(context)
				.getAppWidgetIds(provider);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
		// Also update stack widgets
		intent = new Intent(context, StackWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		provider = new ComponentName(context, StackWidgetProvider.class);
		ids = AppWidgetManager.getInstance(context).getAppWidgetIds(provider);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}

	/**
	 * Needs view from onCreateView. Blanking the page first clears old content before
	 * LoadFeaturedTask fills it.
	 */
	private void initFeatureWebView()
	{
		featureWebView = (WebView) view.findViewById(R.id.featuredWebView);
		
		featureWebView.loadUrl("about:blank");
		featureWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		new LoadFeaturedTask(getSherlockActivity()).execute();
		
		featureWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Links to the site are handled inside the app, and all others go to an external
				// viewer. Returning true means the web view itself never navigates.
				if (url.contains("http://articles.example"))
				{
					Uri mUri = Uri.parse(url);
					MainActivity.handleUri(mUri,getSherlockActivity());
				}
				else
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// A failed load blanks the page and collapses the view to zero height, so no
				// broken content is shown.
				super.onReceivedError(view, errorCode, description, failingUrl);
				view.loadUrl("about:blank");

				ViewGroup.LayoutParams lParams = NewsList.this.featureWebView
						.getLayoutParams();
				lParams.height = 0;
				NewsList.this.featureWebView.setLayoutParams(lParams);
			}
		});

		featureWebView.setWebChromeClient(new WebChromeClient() {

			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void onProgressChanged(WebView view, int progress) {
				// Height is recorded only once loading is complete, when the view has its final
				// size. A NullPointerException while measuring just leaves portraitHeight
				// unchanged.
				if (progress == 100) {
					try {
						final Display display = MainActivity.instance.getWindowManager()
								.getDefaultDisplay();
						final DisplayMetrics outMetrics = new DisplayMetrics();
						display.getMetrics(outMetrics);
						if (outMetrics.widthPixels < outMetrics.heightPixels) {
							// Portrait Mode
							portraitHeight = view.getHeight();
						}
					} catch (NullPointerException e) {
					}
				}
			}
		});
	}

	/**
	 * Uses MainActivity.instance as the context, while onListItemClick uses the fragment's
	 * activity.
	 */
	public void loadGUID(String guid, boolean changeTab) {

		// Launch Background Thread to load article
		new LoadArticleTask(MainActivity.instance, changeTab, guid, null, false).execute();
	}

	/**
	 * Also restarts the featured stories and refreshes the widgets.
	 */
	public void reload() {
		// Clearing category, tag and search and resetting the offset restarts the list from its
		// first page.
		CategoryActivity.catSlug = null;
		CategoryActivity.tag = null;
		query = null;
		articleOffset = 0;
		firstArticle = null;
		new LoadNewsListTask(getSherlockActivity(), null, LoadNewsListTask.LOAD_NEWS).execute();
		new LoadFeaturedTask(getSherlockActivity()).execute();
		updateWidgets(getSherlockActivity());
	}

	/**
	 * Prefers the last article URL and falls back to the last guid; if neither applies, nothing is
	 * loaded.
	 */
	public void reloadArticle(boolean changeTab) {
		if (LoadArticleTask.lastArticleURL != "")
			new LoadArticleTask(getSherlockActivity(), changeTab, null,
					LoadArticleTask.lastArticleURL, false).execute();
		else if (LoadArticleTask.lastGuid != "")
			new LoadArticleTask(getSherlockActivity(), changeTab, LoadArticleTask.lastGuid,
					null, false).execute();
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible row 15 with 5 visible rows gives 20. If the total is 20, the end
		// is reached, and the next page loads if the gates allow it.
		int lastItemInScreen = firstVisibleItem + visibleItemCount;
		if (lastItemInScreen == totalItemCount && !isLoading
				&& lastSetSize == NewsList.listItems) {
			// Execute next page
			nextPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
}
