/*
 * Checks the site's JSON post feed in the background and raises a system notification for each
 * recent post that has not been notified before. All the work happens in doInBackground. It picks
 * a feed from the "pushUpdatesFor" preference, fetches the response and reads it, then parses each
 * post into a NotificationArticle in the list. It checks every article against a
 * semicolon-separated id list kept in the "NotifiedIDs" preferences, and for each new one it loads
 * a thumbnail, notifies, and records the id. The pre- and post-execute hooks do nothing, and the
 * result is always true.
 */
package de.gartavo.allaboutsamsung.async;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.ContentEncodingHttpClient;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.object.NotificationArticle;
import de.gartavo.allaboutsamsung.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyBreakingTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private String jsonResponse = null;
	/**
	 * Filled by the parse step of doInBackground and read by its notify step in the same call.
	 */
	private List<NotificationArticle> list;

	public NotifyBreakingTask(Context context) {
		this.list = new ArrayList<NotificationArticle>();
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean success) {
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	protected Boolean doInBackground(Void... params) {

		HttpClient httpClient = new ContentEncodingHttpClient();
		
		SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The default "breaking" fetches only the newest breaking-news post; any other value
		// fetches the five newest posts of all categories.
		String setting = pfMan.getString("pushUpdatesFor", "breaking");
		
		String url;
		
		if(setting.equals("breaking"))
			url = "http://news.example/?json=get_category_posts&slug=breaking-news&count=1";
		else
			url = "http://news.example/?json=get_posts&count=5";
		
		HttpGet request = new HttpGet(url);
		HttpResponse response = null;
		
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Checking if status code is valid.
		int status = HttpStatus.SC_REQUEST_TIMEOUT;
		
		// When execute threw, response is still null, so the swallowed NullPointerException leaves
		// the timeout code and the error branch below runs.
		try {
			status = response.getStatusLine().getStatusCode();
		} catch (NullPointerException e) {
		}

		if (status != HttpStatus.SC_OK) {
			// If status code is not okay, then...
			
			// ... creating new OutputStream ...
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			
			// ... and getting the response body which contains the error message.
			try {
				response.getEntity().writeTo(ostream);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			// ... logging the error.
			Log.e("HTTP CLIENT", ostream.toString());
			
			// ... and cancel the progress.
			cancel(true);
		}
		
		InputStream content = null;
		
		try {
			content = response.getEntity().getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			this.jsonResponse = Utils.inputStreamToString(content);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			JSONObject jsonResp = new JSONObject(this.jsonResponse);
			// Drops the raw body once it is parsed, so it is not held while the loop runs.
			this.jsonResponse = null;
			
			if (!isCancelled()) {
				if (jsonResp.getString("status").equals("ok")) {

					JSONArray posts = jsonResp.getJSONArray("posts");
					
					for (int i = 0; i < posts.length(); i++) {

						JSONObject post = posts.getJSONObject(i);

						String id = post.getString("id");
						String articleTitle = Html.fromHtml(post.getString("title_plain")).toString();
						String articleContent = Html.fromHtml(post.getString("content")).toString();
						String articleGuid = (post.getString("id"));
						String dateStr = post.getString("date");
						String formatStr = "yyyy-MM-dd HH:mm:ss";
						
						SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
						sdf.setLenient(false);
						
						Date date;
						
						try {
							date = sdf.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
							// An unparseable date becomes one millisecond after the epoch, which
							// the age check below always treats as too old, so that post is never
							// notified.
							date = new Date(1);
						}
						
						String categories = post.getJSONArray("categories").toString();
						
						list.add(new NotificationArticle(id, articleTitle, articleContent, articleGuid, date, categories));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
		SharedPreferences settings = context.getSharedPreferences("NotifiedIDs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String currentList = settings.getString("IDlist", "");
		
		Log.d("noti", "Now checking if id present in list!");
		
		try {
			Date currentDate = new Date();
			
			String breakingTitle = context.getString(R.string.Breaking);
			String normalTitle = context.getString(R.string.newNotification);
			
			for (final NotificationArticle article : list) {
				
				// Both times are whole hours since the epoch, and a post counts as recent while
				// its hour plus 12 is greater than the current hour. Example: a post at hour 100
				// with now at hour 111 gives 112 > 111, so it is recent; at hour 112, 112 > 112 is
				// false, so it is too old.
				int postDateInH = (int) (article.date.getTime() / 1000 / 60 / 60);
				int curDateInH = (int) (currentDate.getTime() / 1000 / 60 / 60);
				
				boolean isTooOld = true;
				
				if (postDateInH + 12 > curDateInH)
					isTooOld = false;
			
				// Each stored id is followed by ";", so the lookup includes the separator.
				if (!currentList.contains(article.id+";") && !isTooOld) {					
					
					Runnable r =  new Runnable() {
						
						@Override
						public void run() {
							article.thumbnail = Utils.loadBitmapFromUrl("http://news.example/?api=thumbnail&redirect=1&size=medium&guid=" + article.articleGuid);
						}	
					};
					
					Thread thumbnailThread = new Thread(r);
					thumbnailThread.start();
					
					try {
						// The thumbnail thread is not joined; after 15 seconds the notification
						// uses whatever article.thumbnail holds, which can still be null.
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						thumbnailThread.interrupt();
					}
					
					Log.d("Notification", "Notifying!");
					
					String title;
					
					// categories is the serialized JSON array, so this matches "breaking" anywhere
					// in its text.
					if (article.categories.contains("breaking"))
						title = breakingTitle;
					else
						title = normalTitle;
					
					Utils.notify(context, article.id, title, article.articleTitle, article.articleContent, article.thumbnail);
					
					// The id is committed after each notification, so articles already notified
					// stay recorded even if a later one throws.
					currentList = currentList+article.id+";";
					editor.putString("IDlist", currentList);
					editor.commit();					
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		return true;
	}
}
