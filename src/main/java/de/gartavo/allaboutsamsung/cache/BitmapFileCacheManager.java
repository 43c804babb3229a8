package de.gartavo.allaboutsamsung.cache;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import de.gartavo.allaboutsamsung.async.Callbacks;
import de.gartavo.allaboutsamsung.object.CacheFileContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static file cache in files/bitmapcache. Each entry is NAME.png plus NAME.txt, which holds the
 * expiry in epoch ms. The map is keyed by "NAME.png" and loaded lazily from disk. Public methods
 * take the bare NAME.
 */
public class BitmapFileCacheManager {

	private static final String TAG = "BitmapFileCacheManager";
	private static final int CLEANUP_RATIO = 5; // Controls how often cleanUp actually cleans: once per cycle of CLEANUP_RATIO + 1 calls.
	
	private static Map<String, CacheFileContainer> cache;
	private static int cleanUpCounter = 0;
	
	public static final long ONE_DAY = 24l * 60l * 60l * 1000l;
	public static final long THREE_DAYS = 3l * ONE_DAY;
	public static final long DEFAULT_EXPIRY = THREE_DAYS;
	
	/**
	 * Removes .png files from the app cache dir once. "hasOldCache" defaults to true, so this runs
	 * on first load and never again after it is set to false.
	 */
	private static void cleanOldCache(Context context) {
		SharedPreferences pfMan = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean clean = pfMan.getBoolean("hasOldCache", true);
		
		if (clean) {
			File[] files = context.getApplicationContext().getCacheDir().listFiles(new PngFilter());
			
			for (File file : files) {
				file.delete();
			}
			
			pfMan.edit().putBoolean("hasOldCache", false).commit();
		}
	}
	
	/**
	 * Adds the given bitmap to the cache list and saves the file.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The name by which the image is retrieved later.
	 * @param bitmap The bitmap itself.
	 */
	public static synchronized void add(Context context, String filename,  Bitmap bitmap) {
		add(context, filename, bitmap, DEFAULT_EXPIRY);
	}
	
	/**
	 * expiryMs is relative and is stored as an absolute time, e.g. DEFAULT_EXPIRY is 259,200,000
	 * ms, i.e. three days from now.
	 */
	public static synchronized void add(Context context, String filename, Bitmap bitmap, long expiryMs) {
		cleanUp(context);
		
		if (cache == null)
			createCache(context);
		
		long expiresAt = expiryMs + System.currentTimeMillis();
		
		// The .png and .txt share a base name; createCache pairs them again by that name.
		File image = saveBitmap(context, filename + ".png", bitmap);
		saveExpiry(context, filename + ".txt", expiresAt);
		
		cache.put(filename + ".png", new CacheFileContainer(image, expiresAt));
	}
	
	/**
	 * Downloads the image at the given URL, then adds it to cache and returns the filename corresponding to the URL.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param url The URL from which the image will be retrieved.
	 * @param pd A ProgressDialog; it is not used.
	 * @return The filename.
	 */
	public static synchronized String add(final Context context, String url, final Callbacks.ProcessCallback processCallback, final ProgressDialog pd) {
		// Returns at once. The entry exists only after the callback succeeds, so use has() or wait
		// for processCallback before get().
		final String filename = generateFilename(url);
		
		Log.d("ShowImage", "Adding " + filename + " from " + url);
				
		Ion.with(context, url)
			.asBitmap()
			.setCallback(new FutureCallback<Bitmap>() {
				
				@Override
				public void onCompleted(Exception exception, Bitmap result) {
					Log.d("ShowImage", "Called onCompleted in FutureCallback");
					
					// An Ion exception without a stack trace is reported as a generic IOException
					// instead.
					if (exception != null && exception.getStackTrace() != null && exception.getStackTrace().length > 0) {
						Log.e("ShowImage", "Exception occured, stacktrace is not null");
						processCallback.onError(exception);
					}
					else if (exception != null) {
						Log.e("ShowImage", "Exception occured, no stacktrace found");
						processCallback.onError(new IOException("Couldn't download bitmap."));
					}
					
					if (exception == null) {
						if (result != null) {
							Log.d("ShowImage", "Got image, adding to cache");
							// Stored with DEFAULT_EXPIRY before completion is signalled, so has()
							// is true inside onComplete.
							add(context, filename, result);
							
							processCallback.onComplete();
						}
						else {
							Log.e("ShowImage", "Exception occured, throwing new one");
							processCallback.onError(new IOException("Couldn't download bitmap."));
						}
					}
				}
		});
		
		return filename;
	}
	
	/**
	 * Generate the filename corresponding to the given URL.
	 * @param url The URL from which the filename will be extracted.
	 * @return The generated filename.
	 */
	public static String generateFilename(String url) {
		// The name is the last path segment cut at its final dot, e.g. ".../img/photo.jpg" gives
		// "photo". The segment must contain a dot, and a URL with no path segment throws after
		// logging.
		String lastPathSeg = Uri.parse(url).getLastPathSegment();
		
		try {
			return lastPathSeg.substring(0, lastPathSeg.lastIndexOf("."));
		} catch (NullPointerException e ) {
			Log.e(TAG, "Error while generating name for " + url);
			throw e;
		}
	}
	
	/**
	 * The counter cycles 0..CLEANUP_RATIO and a real sweep runs only at 0. With ratio 5, calls 1,
	 * 7, 13… sweep.
	 */
	public synchronized static void cleanUp(Context context) {
		if (cleanUpCounter == 0) {
			// Counted before the sweep, so the deletes it makes do not start another one.
			cleanUpCounter++;
			cleanUpNow(context);
		} else if (cleanUpCounter > 0 && cleanUpCounter < CLEANUP_RATIO) {
			cleanUpCounter++;
		} else if (cleanUpCounter == CLEANUP_RATIO) {
			cleanUpCounter = 0;
		}
	}
	
	public synchronized static void cleanUpNow(Context context) {
		if (cache == null)
			createCache(context);
		
		// Retrieve and iterate through keys.
		Set<String> keySet = cache.keySet();
		// Keys are copied to an array first because delete() removes map entries during the loop.
		// A sweep nested in one of those deletes may remove later keys too, so those are skipped.
		Object[] fileNames = keySet.toArray();
		
		for (int i = 0; i < fileNames.length; i++) {
			if (!cache.containsKey(fileNames[i]))
				continue;
			String filename = (String) fileNames[i];
			// Keys carry ".png"; it is stripped because isExpired and delete append it again.
			filename = filename.substring(0, filename.lastIndexOf(".png"));
			
			// If the current filename is expired, then delete it.
			if (isExpired(filename)) {
				delete(context, filename);
			}			
		}
	}
	
	/**
	 * Clears the map and the cachePath directory.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 */
	public synchronized static void clear(Context context) {
		if (cache == null)
			createCache(context);
		
		// Removes every file in the directory, .png and .txt alike.
		File[] files = getPathFile(context).listFiles();
		for (File f : files) {
			f.delete();
		}
		cache.clear();
	}
	
	/**
	 * Deletes the file specified by the filename.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The filename to delete.
	 */
	public synchronized static void delete(Context context, String filename) {
		if (cache == null)
			createCache(context);
		
		try {
			// An unknown name gives a NullPointerException, which is logged and rethrown.
			File file = cache.get(filename + ".png").file;
			
			// Deleting files.
			file.delete();
			File expiry = new File(file.getParentFile(), filename + ".txt");
			expiry.delete();
			
			// Removing from cache.
			cache.remove(filename + ".png");
			
			// Each delete counts toward the cleanUp cycle.
			cleanUp(context);
		} catch (NullPointerException e) {
			Log.e(TAG, "Cannot find " + filename);
			throw e;
		}
	}
	
	/**
	 * Returns the Bitmap corresponding to the filename.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The filename without file extension (.png) from which the Bitmap will be retrieved.
	 * @return The retrieved Bitmap.
	 */
	public static Bitmap get(Context context, String filename) {
		cleanUp(context);
		
		if (cache == null)
			createCache(context);
		
		// Throws NullPointerException for a name not in the map.
		File file = cache.get(filename + ".png").file;
		
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
	
	/**
	 * Will return the File object corresponding to the given filename.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The filename without file extension (.png) from which the File will be retrieved.
	 * @return The retrieved File object.
	 */
	public static File getFile(Context context, String filename) {
		cleanUp(context);
		
		if (cache == null)
			createCache(context);
		
		return cache.get(filename + ".png").file;
	}
	
	/**
	 * Returns a boolean if there is a valid file in the cache corresponding to the name.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The filename to check.
	 * @return True if file exists, false if not.
	 */
	public static boolean has(Context context, String filename) {
		cleanUp(context);
		
		if (cache == null)
			createCache(context);
		
		// The whole file is decoded to check it. An undecodable or zero-sized image is evicted,
		// and the method returns false.
		boolean result = cache.containsKey(filename + ".png");
		boolean exists = false;
		
		if (result) {
			File file = cache.get(filename + ".png").file;
			
			try {
				Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
				
				if (b.getHeight() > 0 && b.getWidth() > 0) {
					exists = true;
				} else {
					delete(context, filename);
				}
			} catch (Exception e) {
				delete(context, filename);
			}
		}
		
		return exists;
	}
	
	/**
	 * Builds the map of CacheFileContainer from the cache files and their corresponding expiry dates. After creating it, it cleans up the old cache.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 */
	private synchronized static void createCache(Context context) {
		// Rebuilt from the files on disk. This runs whenever the static map is null, e.g. in a new
		// process.
		cache = new HashMap<String, CacheFileContainer>();
		
		File[] pngFiles = getPathFile(context).listFiles(new PngFilter());
		
		if (pngFiles != null)
			for (File file : pngFiles) {
				String filename = file.getName();
				// Keys keep the ".png" extension, matching the keys written by add().
				String filenameNoExt = filename.substring(0, filename.lastIndexOf(".png"));
				File expiryFile = new File(getPathFile(context), filenameNoExt + ".txt");
				
				long expiry = readExpiry(context, expiryFile);
				cache.put(filename, new CacheFileContainer(file, expiry));
			}
		
		cleanOldCache(context);
	}
	
	private static boolean isExpired(String filename) {
		boolean expired = true;
		
		long expiry;
		
		try {
			expiry = cache.get(filename + ".png").expiry;
		} catch (NullPointerException e) {
			return expired;
		}
		
		// An entry expires once the current time reaches the stored time; a missing entry counts
		// as expired above.
		expired = System.currentTimeMillis() >= expiry;
				
		return expired;
	}
	
	/**
	 * Returns the String corresponding to the cached directory.
	 * @param context a context to access the local filesystem.
	 * @return The directory by the following pattern: .../files/bitmapcache
	 */
	private static String getPath(Context context) {
		// Created on demand; every path lookup goes through here.
		File dir = new File(context.getFilesDir().toString() + "/bitmapcache/");
		
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		return dir.toString();
	}
	
	private static File getPathFile(Context context) {
		return new File(getPath(context));
	}
	
	private static long readExpiry(Context context, File file) {
		BufferedReader br = null;
		StringBuilder builder = new StringBuilder();
		
		try {
			br = new BufferedReader(new FileReader(file));
			
			String sCurrentLine;
			
			while ((sCurrentLine = br.readLine()) != null) {
				builder.append(sCurrentLine);
			}

		} catch (IOException e) {
			clear(context);
			e.printStackTrace();
		}
		
		finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		long expiresAt;
		
		try {
			// The .txt holds a single decimal number, and its lines are joined before parsing. A
			// read or parse failure clears the whole cache.
			expiresAt = Long.parseLong(builder.toString());
		} catch (NumberFormatException e) {
			clear(context);
			e.printStackTrace();
			// Expire right now.
			expiresAt = 0l;
		}
		return expiresAt;
	}
	
	/**
	 * Will save the given Bitmap under the given filename.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The filename to write.
	 * @param bitmap The bitmap to write.
	 * @return The created File object corresponding to the filename.
	 */
	private static File saveBitmap(Context context, String filename, Bitmap bitmap) {
		File file = new File(getPath(context), filename);
		
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		    out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    return file;
	}
	
	/**
	 * With this function, the expiry date of a cache-file will be written.
	 * @param context The context to be used (maybe an ApplicationContext?).
	 * @param filename The file's name.
	 * @param expiry The expiry date to save.
	 * @return The generated File object corresponding to the filename.
	 */
	private static File saveExpiry(Context context, String filename, long expiry) {
		File file = new File(getPath(context), filename);
		
		try {
			Writer wr = new FileWriter(file);
			wr.write(String.valueOf(expiry));
			wr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return file;
	}
}
