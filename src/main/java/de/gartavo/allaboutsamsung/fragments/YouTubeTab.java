/*
 * Fetches a YouTube playlist one page at a time through the YouTube Data API on a background
 * thread and shows it in a list, playing a tapped video in an embedded player or opening it
 * through a view intent. All state is static and shared: loadList fills playlistItemsList and the
 * paging fields, then hands off to the AsyncCallback handler made in onCreateView, which either
 * builds a fresh adapter or appends to the current one. Page tokens are stored in two mirrored
 * maps so a page number and its token can be turned into each other, and paging moves by
 * currentPage ± 1. onCreateView must run before loadList, since it sets playlistItems and
 * callback. onBackPressed picks between leaving fullscreen, hiding the player and stepping back a
 * page.
 */
package de.gartavo.allaboutsamsung.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeRequestInitializer;
import com.google.api.services.youtube.model.PlaylistItemListResponse;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.ProgressManager;
import de.gartavo.allaboutsamsung.adapters.VideoAdapter;
import de.gartavo.allaboutsamsung.listeners.PullListener;
import de.gartavo.allaboutsamsung.object.YouTubePlaylistItem;
import de.gartavo.allaboutsamsung.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeTab extends SherlockFragment
{

	public static final GoogleClientRequestInitializer KEY_INITIALIZER = new YouTubeRequestInitializer("YOUR_YOUTUBE_DATA_API_KEY");
	/**
	 * Set in onCreateView from the built client; loadList relies on it to build every request.
	 */
	static YouTube.PlaylistItems playlistItems;
	static String playlistId = "UU-JTjqB5yT9C8kdIJRCW2nQ";
	/**
	 * Replaced by a new list on each successful fetch on the background thread, then read on the
	 * main thread by the handler or by the append runnable.
	 */
	static List<YouTubePlaylistItem> playlistItemsList;
	static ListView listView;
	/**
	 * Becomes true only once the embedded player reports success; item taps use it to choose
	 * between the embedded player and an external view intent.
	 */
	static boolean isInitialized = false;
	static YouTubePlayer player;
	static Handler callback;
	public static VideoAdapter adapter;

	/**
	 * Zero-based index of the page last loaded; the first page, fetched without a token, is 0.
	 */
	static int currentPage = 0;
	/**
	 * Created by addToken on first use; pageTokens maps page number to token and pageIds maps
	 * token back to page number.
	 */
	private static SparseArray<String> pageTokens;
	private static Map<String, Integer> pageIds;
	public static boolean hasNextPage = true;
	public static boolean hasPreviousPage = false;
	/**
	 * Container of the embedded player; its visibility is what isPlayerVisible reports.
	 */
	public static View sPlayerView;
	public static boolean isFullscreen = false;

	/**
	 * Cleared in onCreateView when the player service check fails, in which case no embedded
	 * player is added.
	 */
	public static boolean YouTubeApiAvailable = true;

	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		setUserVisibleHint(true);
	}

	/**
	 * lastVideoPlay is set on each item tap; onBackPressed compares the two to tell whether a
	 * video or a button was used last.
	 */
	public static Date lastVideoPlay;
	public static Date lastButtonPress;

	/**
	 * Returns true when the back press was handled here. If either date is missing, a video counts
	 * as the latest action, so a visible player is hidden before any page change.
	 */
	public boolean onBackPressed(Activity act)
	{

		boolean videoPlayedMostRecently = true;
		if (lastVideoPlay != null && lastButtonPress != null)
		{
			videoPlayedMostRecently = lastVideoPlay.after(lastButtonPress);
		}

		if (isFullscreen && Utils.getScreenOrientation(act) != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			// We're fullscreen and have to turn off all of the trash rather than
			// changing to portrait
			closeFullscreen();
			return true;
		}
		else if (isFullscreen && Utils.getScreenOrientation(act) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			// In landscape, leaving fullscreen alone would keep the landscape layout, so portrait
			// is also requested.
			closeFullscreen();
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return true;
		}
		else if (videoPlayedMostRecently && isPlayerVisible())
		{
			hidePlayer();
			return true;
		}
		else if ((!videoPlayedMostRecently && hasPreviousPage) || (!isPlayerVisible() && hasPreviousPage))
		{
			previousPage();
			return true;
		}
		else
		{
			// Nothing left to undo, so the caller handles the back press.
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.tab_frag3_layout, container, false);
		SherlockFragmentActivity act = getSherlockActivity();
		// Kept static because the loading thread polls for it and the handler attaches the adapter
		// to it.
		listView = (ListView) v.findViewById(R.id.videoList);
		sPlayerView = v.findViewById(R.id.youtube_fragment);

		SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(act);
		boolean useDarkColors = pfMan.getBoolean("useDarkColors", false);
		if (useDarkColors)
		{
			v.setBackgroundColor(Color.BLACK);
		}

		playlistId = "UUKjeFmN8nDvv9av_W6Hpxrw";
		// Without the player service, taps fall back to an external view intent.
		if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(act) != YouTubeInitializationResult.SUCCESS)
		{
			YouTubeApiAvailable = false;
		}

		if (YouTubeApiAvailable)
		{
			YouTubePlayer.OnInitializedListener onInit = new YouTubePlayer.OnInitializedListener()
			{

				@Override
				public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
				{

				}

				@Override
				public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
				{
					// Stored statically so hidePlayer, fullscreen calls and item taps can reach
					// the player outside this listener.
					player = youTubePlayer;
					isInitialized = true;


					player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener()
					{
						@Override
						public void onFullscreen(boolean _isFullscreen)
						{
							isFullscreen = _isFullscreen;
							if (!isFullscreen)
							{
								MainActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
						}
					});
				}
			};

			// The child fragment manager hosts the player inside the youtube_fragment container,
			// which is the view held in sPlayerView.
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
			ft.add(R.id.youtube_fragment, fragment);
			ft.commit();

			if (fragment != null)
			{
				// Initialization reports back asynchronously through onInit; until then
				// isInitialized stays false.
				fragment.initialize("YOUR_YOUTUBE_PLAYER_API_KEY", onInit);
			}
		}

		// Builds the Data API client with the java.net transport and Jackson; the key is set on
		// each request in loadList.
		HttpTransport httpTransport = new NetHttpTransport();
		HttpRequestFactory httpRequestFactory = httpTransport.createRequestFactory();
		JsonFactory jsonFactory = new JacksonFactory();
		HttpRequestInitializer init = httpRequestFactory.getInitializer();
		YouTube youtube = new YouTube.Builder(httpTransport, jsonFactory, init).build();
		playlistItems = youtube.playlistItems();

		// Created on the main thread, so its messages and posted runnables run there and may touch
		// views.
		callback = new AsyncCallback(act);
		// A null token loads the first page and resets paging to page 0.
		loadList(null);

		return v;
	}

	/**
	 * Pausing first keeps playback from going on while the player is hidden.
	 */
	public static void hidePlayer()
	{
		if (player != null)
		{
			player.pause();
		}
		if (sPlayerView != null)
		{
			sPlayerView.setVisibility(View.GONE);
		}
	}

	public static void showPlayer()
	{
		if (sPlayerView != null)
		{
			sPlayerView.setVisibility(View.VISIBLE);
		}
	}

	public static void closeFullscreen()
	{
		if (player != null)
		{
			player.setFullscreen(false);
			player.setShowFullscreenButton(true);
		}
	}

	public static void enterFullscreen()
	{
		if (player != null)
		{
			player.setFullscreen(true);
			player.setShowFullscreenButton(true);
		}
	}

	/**
	 * Reports false before onCreateView has found the container.
	 */
	public static boolean isPlayerVisible()
	{
		if (sPlayerView == null || sPlayerView.getVisibility() != View.VISIBLE)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Reloads from page 0; stored tokens are kept and reused.
	 */
	public static void refresh()
	{
		loadList(null);
	}

	/**
	 * True while a fetch is in flight, so the scroll listener starts no second load; cleared by
	 * the handler, the append runnable or a failed fetch.
	 */
	static boolean loadingMore = true; // I know it's true. It's for being false
	// later on.

	static void loadList(final String pageToken)
	{
		loadingMore = true;
		ProgressManager.addLoad(13);
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				boolean isNextPage = false;
				if (pageToken != null)
				{
					isNextPage = true;
					Log.d("Next", "Loading page with token " + pageToken);
				}

				try
				{
					// Asks for the id and snippet parts, at most 20 items per page.
					YouTube.PlaylistItems.List playlistItemsList = playlistItems.list("id,snippet");
					playlistItemsList.setKey("YOUR_YOUTUBE_DATA_API_KEY");
					playlistItemsList.setPlaylistId(playlistId);
					if (isNextPage)
					{
						playlistItemsList.setPageToken(pageToken);
					}
					playlistItemsList.setMaxResults(20l);
					PlaylistItemListResponse resp = playlistItemsList.execute();
					Log.d("Blog", "Got list!");
					Log.d("Blog", "Parsing list now.");

					// The response is turned back into JSON text and parsed with org.json, which
					// the field reads below rely on.
					JSONObject list = new JSONObject(resp.toString());
					if (list.getString("kind").equals("youtube#playlistItemListResponse"))
					{
						JSONArray items = list.getJSONArray("items");

						// The first page sets currentPage to 0 and records the token of page 1.
						if (!isNextPage)
						{
							currentPage = 0;
							if (!list.isNull("nextPageToken"))
								addToken(currentPage + 1, list.getString("nextPageToken"));
						}
						else
						{
							// Example: with tokens A for page 1 and B for page 2 and currentPage
							// 2, going back loads A, getPageId(A) is 1, 1 > 2 is false so the list
							// is replaced and currentPage becomes 1; scrolling then loads B, 2 > 1
							// so items are appended. An unknown token gives -1, which leaves
							// currentPage as it was and keeps appending.
							int workingPageId = getPageId(pageToken);
							if (workingPageId > -1)
							{
								// A page before the shown one replaces the list instead of being
								// added to it.
								isNextPage = workingPageId > currentPage;
								currentPage = workingPageId;
							}
							Log.d("Next", "Set currentPage to " + String.valueOf(currentPage));
							if (!list.isNull("nextPageToken"))
							{
								addToken(currentPage + 1, list.getString("nextPageToken"));
								hasNextPage = true;
							}
							else
							{
								hasNextPage = false;
							}
						}

						if (currentPage == 0)
						{
							hasPreviousPage = false;
						}
						else
						{
							hasPreviousPage = true;
						}

						// Each item needs a title, a medium thumbnail URL and a videoId; a missing
						// field throws JSONException and drops the whole page.
						YouTubeTab.playlistItemsList = new ArrayList<YouTubePlaylistItem>();
						for (int i = 0; i < items.length(); i++)
						{
							JSONObject item = items.getJSONObject(i);
							JSONObject snippet = item.getJSONObject("snippet");
							JSONObject thumbnailObject = snippet.getJSONObject("thumbnails");
							JSONObject medium = thumbnailObject.getJSONObject("medium");
							JSONObject resourceId = snippet.getJSONObject("resourceId");
							String title = snippet.getString("title");
							String url = medium.getString("url");
							String videoId = resourceId.getString("videoId");

							YouTubeTab.playlistItemsList.add(new YouTubePlaylistItem(title, url, videoId));

						}
						// Polls every 200 ms until onCreateView has assigned listView, since the
						// handler and append runnable use it.
						while (listView == null)
						{
							try
							{
								Log.d("Blog", "listView is null, waiting!");
								Thread.sleep(200);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						// Message 1 reaches AsyncCallback.handleMessage, which builds a new
						// adapter; the first page and earlier pages go that way. Later pages are
						// posted as a runnable that appends instead.
						if (!isNextPage)
						{
							callback.sendEmptyMessage(1);
						}
						else
						{
							Runnable r = new Runnable()
							{
								@Override
								public void run()
								{
									// Runs on the main thread through the handler, extending the
									// existing adapter rather than replacing it.
									adapter.addList(YouTubeTab.playlistItemsList);
									ProgressManager.removeLoad(13);
									loadingMore = false;
								}
							};

							callback.post(r);
						}
					}
				}
				catch (IOException e)
				{
					// On failure the shown list is left unchanged and loading flags are released
					// so a later load can run.
					e.printStackTrace();
					ProgressManager.removeLoad(13);
					loadingMore = false;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					ProgressManager.removeLoad(13);
					loadingMore = false;
				}
			}
		};

		Thread t = new Thread(r);
		t.start();

	}

	/**
	 * Keeps both maps in step; a repeated page number or token overwrites the earlier entry.
	 */
	static void addToken(int pageid, String token)
	{
		if (pageTokens != null && pageIds != null)
		{
			pageTokens.put(pageid, token);
			pageIds.put(token, pageid);
		}
		else
		{
			pageTokens = new SparseArray<String>();
			pageTokens.put(pageid, token);
			pageIds = new HashMap<String, Integer>();
			pageIds.put(token, pageid);
		}
	}

	static String getToken(int pageid)
	{
		if (pageTokens != null && pageTokens.get(pageid) != null)
		{
			return pageTokens.get(pageid);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns -1 when no maps exist yet or the token was never recorded.
	 */
	static int getPageId(String token)
	{
		int toReturn = -1;
		if (pageIds != null)
		{
			Log.d("Next", "HashMap exists");
			if (!pageIds.isEmpty())
			{
				Log.d("Next", "HashMap isn't empty");
				if (pageIds.get(token) != null)
				{
					Log.d("Next", "pageToken found, returning pageId " + String.valueOf(pageIds.get(token)));
					toReturn = pageIds.get(token);
				}
			}
		}
		return toReturn;
	}

	/**
	 * Does nothing when the token for the next page is not known yet.
	 */
	public static void nextPage()
	{
		if (getToken(currentPage + 1) != null)
		{
			loadList(getToken(currentPage + 1));
			Log.d("Next", "Loading page " + String.valueOf(currentPage + 1));
		}
	}

	/**
	 * Page 0 has no token, so stepping back from page 1 reloads with null. From page 0,
	 * getToken(-1) is null and nothing happens.
	 */
	public static void previousPage()
	{
		if ((currentPage - 1) == 0)
		{
			loadList(null);
			Log.d("Prev", "Loading page " + String.valueOf(currentPage - 1));
		}
		else if (getToken(currentPage - 1) != null)
		{
			loadList(getToken(currentPage - 1));
			Log.d("Prev", "Loading page " + String.valueOf(currentPage - 1));
		}
	}

	/**
	 * Handles message 1 from loadList on the main thread, installing a new adapter and its
	 * listeners for a first or earlier page.
	 */
	static class AsyncCallback extends Handler
	{
		Activity activity;

		public AsyncCallback(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message m)
		{
			super.handleMessage(m);

			// A new adapter replaces the previous contents; the listeners below are attached again
			// on each message.
			adapter = new VideoAdapter(activity, playlistItemsList);
			listView.setAdapter(adapter);
			PullListener.OnPercentageChangeListener l = new PullListener.OnPercentageChangeListener()
			{
				// Per listener instance, so a pull triggers refresh once; the next message
				// installs a new listener and resets it.
				boolean reachedOneHundred = false;

				@Override
				public void onPercentageChange(PullListener listener, double percentage)
				{
					Log.d("PULL 2", String.valueOf(percentage));
					if (percentage > 98.0 && !reachedOneHundred)
					{
						reachedOneHundred = true;
						refresh();
						listener.onPullEnded();
					}
				}
			};
			// The refresh progress bar lives in the activity layout, not in this fragment's view.
			listView.setOnTouchListener(new PullListener(activity, listView, (ProgressBar) activity.findViewById(R.id.refreshBarYt), l));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{

					lastVideoPlay = new Date();
					String videoId = adapter.getVideoId(position);

					if (isInitialized)
					{
						showPlayer();
						player.loadVideo(videoId);
					}
					else if (!isInitialized || !YouTubeApiAvailable)
					{
						// Open the video in the regular YouTube client
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
						activity.startActivity(i);
					}
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView absListView, int i)
				{
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
				{
					// Example: firstVisibleItem 15 and 5 visible of 20 gives 20, equal to
					// totalItemCount, so the next page is loaded when its token is known.
					int lastItemInScreen = firstVisibleItem + visibleItemCount;
					// Only load more when a next page is known; otherwise the first page would be reloaded
					if (lastItemInScreen == totalItemCount && !loadingMore && getToken(currentPage + 1) != null)
					{
						loadList(getToken(currentPage + 1));
					}
				}
			});
			// The list is wired up, so the matching progress load and the loading flag are
			// released.
			ProgressManager.removeLoad(13);
			loadingMore = false;
		}

	}
}
