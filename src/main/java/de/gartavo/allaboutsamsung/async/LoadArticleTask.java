package de.gartavo.allaboutsamsung.async;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.ProgressManager;
import de.gartavo.allaboutsamsung.TabManager;
import de.gartavo.allaboutsamsung.cache.CacheManager;
import de.gartavo.allaboutsamsung.cache.WebArchiveFileCacheManager;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;
import de.gartavo.allaboutsamsung.fragments.CommentsView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Loads a post by its guid, by its address, or the newest post of the front page, and shows it
 * in the article page. The post's page is kept in CacheManager under its id, so loading the same
 * guid again opens it from there unless skipCache is set.
 */
public class LoadArticleTask extends AsyncTask<Void, Void, Boolean> {

	public static String lastGuid = "";
	public static String lastArticleURL = "";

	private FragmentActivity act;
	private boolean changeTab;
	private boolean skipCache;
	private String guid;
	private String url;

	private String postUrl, postId, title, html, commentsUrl;

	public LoadArticleTask(FragmentActivity activity, boolean changeTab, String guid, String url, boolean skipCache) {
		this.act = activity;
		this.changeTab = changeTab;
		this.guid = guid;
		this.url = url;
		this.skipCache = skipCache;
	}

	@Override
	protected void onPreExecute() {
		ProgressManager.addLoad(14);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Document doc;
			if (guid != null && !skipCache && CacheManager.isExisting(Integer.valueOf(guid))) {
				doc = Jsoup.parse(CacheManager.getArticle(Integer.valueOf(guid)), "http://newsportal.example/");
			} else {
				postUrl = guid != null ? "http://newsportal.example/?p=" + guid : url;
				doc = Jsoup.connect(postUrl).get();
				// The front page lists teasers, newest first; its newest post is loaded instead.
				Element newest = doc.select("a[rel=bookmark]").first();
				if (doc.select("article.post").isEmpty() && newest != null) {
					postUrl = newest.attr("abs:href");
					doc = Jsoup.connect(postUrl).get();
				}
			}
			Element post = doc.select("article.post").first();
			postId = post.id().replace("post-", "");
			title = post.select("h1").text();
			commentsUrl = doc.select("a#comments").attr("abs:href");
			if (postUrl != null) {
				// Fetched from the site rather than opened from the cache.
				CacheManager.addArticle(Integer.valueOf(postId), doc.outerHtml());
			}
			html = "<html><head><meta charset=\"utf-8\"><style>img{max-width:100%;height:auto}</style></head><body><h1>"
					+ title + "</h1>" + post.select("div.entry-content").html() + "</body></html>";
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		final ArticleViewer aw = (ArticleViewer) TabManager.findFragmentByPosition(act, 2);
		if (aw.viewer == null) {
			// The pager has not made its pages yet; show the post once it has.
			MainActivity.pager.postDelayed(new Runnable() {
				public void run() {
					onPostExecute(result);
				}
			}, 100);
			return;
		}
		ProgressManager.removeLoad(14);
		if (!result) {
			return;
		}
		lastGuid = postId;
		lastArticleURL = guid != null ? "" : postUrl;

		try {
			aw.viewer.loadUrl("data:text/html;charset=utf-8;base64,"
					+ Base64.encodeToString(html.getBytes("UTF-8"), Base64.NO_WRAP));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		WebArchiveFileCacheManager.add(act, aw.viewer, postId, String.valueOf(System.currentTimeMillis()));

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "\"" + title + "\" " + act.getString(R.string.readOnSite));
		share.putExtra(Intent.EXTRA_TEXT, "http://articles.example/?p=" + postId);
		if (MainActivity.instance != null && MainActivity.instance.mShareHandler != null) {
			MainActivity.instance.mShareHandler.sendMessage(MainActivity.instance.mShareHandler.obtainMessage(0, share));
		}

		if (!commentsUrl.equals("") && CommentsView.viewer != null) {
			CommentsView.loadCommentsUrl(commentsUrl);
		}
		if (changeTab) {
			MainActivity.pager.setCurrentItem(TabManager.getID(act, 2));
		}
	}
}
