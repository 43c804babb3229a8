/*
 * Loads a page of articles from the site's news API as an RSS feed and puts it into the NewsList
 * fragment at tab position 1. The constructor picks the mode and, for tag or search, sets the
 * action bar title. doInBackground builds the URL from NewsList's offset and page size and stores
 * the parsed feed in the static myRssFeed. onPostExecute turns each item into a ListArticle. A
 * nonzero offset appends the page to the existing adapter, and offset zero installs a new one.
 * Failed loads retry through NewsList.reload until failCount exceeds 5, and then the no-connection
 * panel is shown.
 */
package de.gartavo.allaboutsamsung.async;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.ProgressManager;
import de.gartavo.allaboutsamsung.TabManager;
import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.fragments.NewsList;
import de.gartavo.allaboutsamsung.object.ListArticle;
import de.gartavo.allaboutsamsung.rss.RSSFeed;
import de.gartavo.allaboutsamsung.rss.RSSItem;
import de.gartavo.allaboutsamsung.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LoadNewsListTask extends AsyncTask<Void, Void, Boolean> {
    public static final int LOAD_NEWS = 0;
    public static final int LOAD_CATEGORY = 1;
    public static final int LOAD_TAG = 2;
	public static final int LOAD_SEARCH = 3;

	/**
	 * The constructor sets exactly one of these. Any loadType other than category, tag or search
	 * counts as news.
	 */
	private boolean loadCat;
	private boolean loadTag;
	private boolean loadSearch;
	private boolean loadNews;

	public static RSSFeed myRssFeed = null;

	public FragmentActivity act = null;

	public static boolean FetchedFirstArticle = false;
	/**
	 * Cleared only after a first page with at least one article has been installed.
	 */
	public static boolean firstLoad = true;
	/**
	 * Static and shared by all tasks. News mode leaves the earlier value, but doInBackground does
	 * not read it in that mode.
	 */
	public static String postQuery = null;

	/**
	 * Creates a new task to load a category, tag or search results.
	 * @param activity The Activity in which onPostExecute will run.
	 * @param postQuery Post-query string
	 * @param loadType Can be LOAD_NEWS, LOAD_CATEGORY, LOAD_TAG or LOAD_SEARCH
	 */
	public LoadNewsListTask (FragmentActivity activity, String postQuery, int loadType) {
		act = activity;
		if (loadType == LOAD_CATEGORY) {
			loadCat = true;
			LoadNewsListTask.postQuery = postQuery;
		} else if (loadType == LOAD_TAG) {
			loadTag = true;
			LoadNewsListTask.postQuery = postQuery;
			// For example, the query android gives the title Tag: "android".
			MainActivity.actionBar.setTitle("Tag: \"" + LoadNewsListTask.postQuery + "\"");
		} else if (loadType == LOAD_SEARCH) {
			loadSearch = true;
			LoadNewsListTask.postQuery = postQuery;
			MainActivity.actionBar.setTitle("\"" + LoadNewsListTask.postQuery + "\"");
		} else {
			loadNews = true;
			MainActivity.actionBar.setTitle("Tech2");
		}
	}

	@Override
	protected void onPreExecute() {
		// Paired with removeLoad(11) in onPostExecute. isLoading stays true until onPostExecute
		// clears it for an appended page, or for a first page that has items.
		ProgressManager.addLoad(11);
		NewsList.isLoading = true;
		try {
			// Hides a no-connection panel left by an earlier failure and wires its button to
			// reload the news fragment.
			View noConnection = act.findViewById(R.id.noConnection);
			if (noConnection != null)
				noConnection.setVisibility(View.GONE);

			View reloadButton = act.findViewById(R.id.reload);
			if (reloadButton != null) {
				reloadButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
						newsList.reload();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		RSSFeed feed = null;
		try {
			// With articleOffset 40 and category "phones", the URL is
			// "...?api=news&offset=40&items=20&c=phones". Tag, category and search text are
			// URL-encoded.
			StringBuilder uriBuilder = new StringBuilder("http://newsportal.example/");

			// The API is called via the URL
			uriBuilder.append("?api=news");
			uriBuilder.append("&offset=" + String.valueOf(NewsList.articleOffset));
			uriBuilder.append("&items=" + String.valueOf(NewsList.listItems));

			if (loadTag) {
				uriBuilder.append("&t=" + URLEncoder.encode(postQuery, "UTF-8"));
			}

			if (loadCat) {
				uriBuilder.append("&c=" + URLEncoder.encode(postQuery, "UTF-8"));
			}

			if (loadSearch) {
				uriBuilder.append("&search=" + URLEncoder.encode(postQuery, "UTF-8"));
			}

			feed = Utils.getRssFeed(uriBuilder.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Any caught exception leaves feed null, and onPostExecute takes that as a failed load.
		myRssFeed = feed;
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		ProgressManager.removeLoad(11);

		List<ListArticle> data = new ArrayList<ListArticle>();



		if (myRssFeed != null) {
			for (int i = 0; i < myRssFeed.getTitleList().size(); i++) {
				RSSItem s = myRssFeed.getTitleList().get(i);

				String dateString = s.getPubdate();

				// The date is parsed with English names. An unparsable date prints a trace and
				// leaves the date text empty.
				SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
				Date date = null;
				try {
					date = formatter.parse(dateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				String formattedDate = "";
				if (date != null) {
					formattedDate = Utils.dateToString(date);
				}

				String thumbnailUrl = s.getThumbnail();
				String bigThumbUrl = s.getBigThumb();

				String thumbnailUrlEncoded;
				String bigThumbUrlEncoded;
				try {
					// Encoding and then restoring ":" and "/" keeps the URL structure but escapes
					// other characters. For example, the path img/a b.jpg becomes img/a+b.jpg.
					thumbnailUrlEncoded = URLEncoder.encode(thumbnailUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/");
					bigThumbUrlEncoded = URLEncoder.encode(bigThumbUrl, "UTF-8").replace("%3A", ":").replace("%2F", "/");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					thumbnailUrlEncoded = "nothumb";
					bigThumbUrlEncoded = "nothumb";
				}

				Log.d("GUID", s.getGuid());
				// The header flag is true only for the first item of the first page (offset 0).
				ListArticle listArticle = new ListArticle(s.toString(), formattedDate, thumbnailUrlEncoded, bigThumbUrlEncoded, s.getGuid(), i == 0 && NewsList.articleOffset == 0, s.getCategories(), s.getTags());

				data.add(listArticle);
				// Any item loaded resets the failure streak.
				NewsList.failCount = 0;
			}
		} else {
			// Starting from 0, each of the first six failures increments failCount and reloads.
			// The next failure finds failCount 6 and shows the no-connection panel instead.
			if (NewsList.failCount > 5) {
				try {
					View noConnection = act.findViewById(R.id.noConnection);
					noConnection.setVisibility(View.VISIBLE);

					View reloadButton = act.findViewById(R.id.reload);
					reloadButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
							newsList.reload();
						}
					});

					Log.e("AAS", act.getString(R.string.rssEmpty));
				} catch (Exception e) {
				}
			} else {
				NewsList.failCount += 1;
				NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
				if (newsList != null) {
					try {
						newsList.reload();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Size of this page, or 0 when nothing loaded.
		if (!data.isEmpty())
			NewsList.lastSetSize = data.size();
		else
			NewsList.lastSetSize = 0;

		// A nonzero offset means a further page, which is appended to the adapter already in the
		// list.
		if (NewsList.articleOffset != 0 ) {

			NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
			if (newsList != null && newsList.getListAdapter() != null) {

				NewsAdapter listAdapter = (NewsAdapter) newsList.getListAdapter();
				listAdapter.addItems(data);
			}
			
			ProgressManager.removeLoad(11);
			NewsList.isLoading = false;
		} else {

			// The first page gets a new adapter with the dark or light row layout and a header
			// layout. The fragment becomes the scroll listener, presumably to fetch further pages,
			// and the long-click listener.
			if (act != null) {
				NewsAdapter listAdapter = null;

				SharedPreferences pfMan = PreferenceManager
						.getDefaultSharedPreferences(act);
				if (pfMan.getBoolean("useDarkColors", false)) {
					listAdapter = new NewsAdapter(act, data, R.layout.list_item_black, R.layout.list_item_header);
				} else { 
					listAdapter = new NewsAdapter(act, data, R.layout.list_item, R.layout.list_item_header);
				}
						
				try {
					NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
					newsList.setListAdapter(listAdapter);
					NewsList.adapter = listAdapter;
					
					ListView listView = newsList.getListView();
					listView.setOnScrollListener(newsList);
					listView.setOnItemLongClickListener(newsList);
					listView.setLongClickable(true);
					
					// Show that no search results were found
					if (loadSearch && listAdapter.getCount() == 0) {
						TextView noResults = (TextView) act.findViewById(R.id.noConText);
						noResults.setText(act.getString(R.string.noResults));
						
						View noConnection = act.findViewById(R.id.noConnection);
						View reloadButton = act.findViewById(R.id.reload);
						reloadButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								NewsList newsList = (NewsList) TabManager.findFragmentByPosition(act, 1);
								newsList.reload();
							}
						});
						noConnection.setVisibility(View.VISIBLE);
					}

					newsList.notifyLoaded();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// isLoading and firstLoad are cleared only when the first page has items. After an
				// empty first page both stay set.
				if (listAdapter.getCount() > 0) {
					NewsList.isLoading = false;
					firstLoad = false;
				}

			}
		}
	}
}
