/*
 * Static helpers shared across the app. They cover fetching and parsing the feed, reading streams
 * into strings, gzip round trips, formatting and parsing dates, WebView setup, dp and pixel
 * conversion, the giveaway code and date range, notifications, and an image viewer backed by
 * BitmapFileCacheManager. The network helpers block, so callers must run them off the main thread.
 */
package de.gartavo.allaboutsamsung.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;
import de.gartavo.allaboutsamsung.async.Callbacks;
import de.gartavo.allaboutsamsung.cache.BitmapFileCacheManager;
import de.gartavo.allaboutsamsung.rss.RSSFeed;
import de.gartavo.allaboutsamsung.rss.RSSHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Utils {

	/**
	 * Streams the document straight into a SAX parse with RSSHandler as the content handler and
	 * returns the feed it built. The stream is closed even when parsing throws, and every error
	 * reaches the caller.
	 */
	public static RSSFeed getRssFeed(String url) throws MalformedURLException, ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// RSSHandler matches on local names.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		RSSHandler handler = new RSSHandler();
		reader.setContentHandler(handler);
		InputStream in = new URL(url).openStream();
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
		return handler.getFeed();
	}

	/**
	 * Collects all bytes before decoding them as UTF-8, so a character split across two 8 KB reads
	 * stays whole. The stream is not closed here; callers close it.
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	public static String dateToString(Date date) {
		// Day first, 24-hour clock, two-digit fields. A new formatter is made on each call because
		// SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
	}

	public static class Gzip {
		public static byte[] compress(String content) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(content.getBytes("UTF-8"));
			// close writes the gzip trailer; reading the bytes out before it would give a
			// truncated stream.
			gzip.close();
			return out.toByteArray();
		}

		public static String decompress(byte[] compressed) throws IOException {
			return inputStreamToString(new GZIPInputStream(new ByteArrayInputStream(compressed)));
		}
	}

	public static void setWebViewSettings(WebView webView) {
		WebSettings settings = webView.getSettings();
		// JavaScript and pinch zoom are on, and setDisplayZoomControls(false) hides the on-screen
		// zoom buttons while keeping the gestures.
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 160 dpi is the baseline density: at 480 dpi the factor is 3, so 10 dp gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}

	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
		return px / (metrics.densityDpi / 160f);
	}

	public static int getScreenOrientation(Activity activity) {
		// Any orientation other than landscape, including undefined, is reported as portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * No shortening service is set up, so the address is handed on whole.
	 */
	public static String shortenUrl(String url) {
		return url;
	}

	/**
	 * Plays the video. Without the YouTube player service it opens the video's YouTube address.
	 */
	public static void launchYouTubePlayer(String videoId, Activity activity) {
		// startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for this
		// address.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId)));
	}

	/**
	 * The giveaway range, e.g. "start=2026-12-01 end=2026-12-31", or null when it can't be read.
	 */
	public static String fetchGiveawayTime(Context context) {
		// Any IOException, whether from opening or from reading, gives null; a reply is trimmed of
		// surrounding whitespace.
		try {
			InputStream in = new URL("http://newsportal.example/?api=giveaway").openStream();
			try {
				return inputStreamToString(in).trim();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Parses a date like "2026-12-31"; anything else throws NumberFormatException.
	 */
	public static Date parseString(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		// Non-lenient, so day 30 of February fails instead of rolling over into March.
		format.setLenient(false);
		try {
			return format.parse(date);
		} catch (ParseException e) {
			// The checked ParseException becomes an unchecked NumberFormatException that carries
			// the rejected text.
			throw new NumberFormatException(date);
		}
	}

	/**
	 * True from the start of the start day to the end of the end day.
	 */
	public static boolean isWithinRange(Date day, Date start, Date end) {
		// start is inclusive and end plus ONE_DAY is exclusive: a day equal to start is inside the
		// range, and a day equal to end + ONE_DAY is not.
		return !day.before(start) && day.before(new Date(end.getTime() + BitmapFileCacheManager.ONE_DAY));
	}

	/**
	 * This device's code, derived from its id and kept under finalCode. A device without an id
	 * throws NullPointerException.
	 */
	public static String getGiveawayCode(Context context) {
		SharedPreferences settings = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
		// "0" marks a code that has not been derived yet.
		String code = settings.getString("finalCode", "0");
		if (code.equals("0")) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			try {
				// SHA-1 over the id's UTF-8 bytes. Only the first five digest bytes are kept, each
				// as two uppercase hex digits, so the code is ten characters long; %02X prints a
				// negative byte as its unsigned value, so -1 becomes FF.
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"));
				StringBuilder hex = new StringBuilder();
				for (int i = 0; i < 5; i++) {
					hex.append(String.format("%02X", digest[i]));
				}
				code = hex.toString();
			} catch (NoSuchAlgorithmException e) {
				// Both checked exceptions become IllegalStateException; SHA-1 and UTF-8 are
				// required on every Java platform.
				throw new IllegalStateException(e);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Stored so that later calls return the same code without hashing again.
			settings.edit().putString("finalCode", code).commit();
		}
		return code;
	}

	/**
	 * Returns null both when the download fails and when BitmapFactory cannot decode the data.
	 */
	public static Bitmap loadBitmapFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts a notification for the post; a tap opens MainActivity on it.
	 */
	public static void notify(Context context, String id, String title, String articleTitle, String content, Bitmap bitmap) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels need API 26. Creating a channel whose id already exists does not add a second
		// one, so repeating this call on every notification still leaves a single channel.
		manager.createNotificationChannel(new NotificationChannel("news", title, NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("de.gartavo.allaboutsamsung.GUID", id);
		// The id's hash serves as both request code and notification id. A later notification for
		// the same post therefore replaces the earlier one and its PendingIntent, while other
		// posts get their own.
		int number = id.hashCode();
		PendingIntent pending = PendingIntent.getActivity(context, number, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = new Notification.Builder(context, "news")
				.setSmallIcon(android.R.drawable.stat_notify_more)
				.setContentTitle(title)
				.setContentText(articleTitle)
				.setStyle(new Notification.BigTextStyle().bigText(articleTitle + "\n" + content))
				.setContentIntent(pending)
				.setAutoCancel(true);
		if (bitmap != null) {
			builder.setLargeIcon(bitmap);
		}
		manager.notify(number, builder.build());
	}

	/**
	 * Shows the image at url in a dialog, from the cache when it is there, else after downloading
	 * it into the cache.
	 */
	public static void showImage(final Context context, String url) {
		// The file name derived from url is the cache key for both the lookup and the download.
		final String filename = BitmapFileCacheManager.generateFilename(url);
		if (BitmapFileCacheManager.has(context, filename)) {
			showImageDialog(context, filename);
			return;
		}
		// An indeterminate spinner, shown until one of the download callbacks dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loadingImage), true);
		BitmapFileCacheManager.add(context, url, new Callbacks.ProcessCallback() {
			public void onComplete() {
				progressDialog.dismiss();
				showImageDialog(context, filename);
			}

			// On failure the spinner is dismissed and a toast appears in place of the image
			// dialog.
			public void onError(Exception e) {
				progressDialog.dismiss();
				Toast.makeText(context, R.string.imageFailed, Toast.LENGTH_LONG).show();
			}
		}, progressDialog);
	}

	/**
	 * Reads the cached file back through BitmapFileCacheManager.get; the neutral button, having a
	 * null listener, only closes the dialog.
	 */
	private static void showImageDialog(Context context, String filename) {
		ImageView image = new ImageView(context);
		image.setImageBitmap(BitmapFileCacheManager.get(context, filename));
		new AlertDialog.Builder(context).setView(image).setNeutralButton(R.string.close, null).show();
	}
}
