/*
 * Keeps WebView pages as web archive files in a "webarchivecache" folder under the app's internal
 * files directory. Each archive has a sibling "<archive name>.txt" that holds its absolute expiry
 * time in milliseconds. A static map from archive file name to CacheFileContainer mirrors the
 * folder, and a public method that finds the map null rebuilds it from disk first. add, getFile
 * and has each step a shared counter that starts an expiry sweep, and the sweep and delete call
 * each other, so map and file changes go through these methods.
 */
package de.gartavo.allaboutsamsung.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import de.gartavo.allaboutsamsung.object.CacheFileContainer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// Requires API level >= 11
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebArchiveFileCacheManager {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    public static final long ONE_DAY = 86400000;
    public static final long THREE_DAYS = 3 * ONE_DAY;

    /**
     * Lifetime used by the four-argument add: 3 × 86400000 = 259200000 ms.
     */
    public static final long DEFAULT_EXPIRY = THREE_DAYS;

    /**
     * Keyed by archive file name including ".webarchive"; null until first built from disk.
     */
    private static Map<String, CacheFileContainer> cache;

    /**
     * Cycles 0→1→…→5→0 across cleanUp calls; a sweep runs only when it reads 0.
     */
    private static int cleanUpCounter = 0;
    private static final int CLEANUP_RATIO = 5;

    private static final String TAG = "WebArchiveFileCacheManager";

    public synchronized static void add(Context ctx, WebView srcWebView, String guid, String lastModifiedMs) {
        add(ctx, srcWebView, guid, lastModifiedMs, DEFAULT_EXPIRY);
    }

    /**
     * expiry arrives as a lifetime in milliseconds and becomes an absolute timestamp before it
     * goes into both the map and the .txt file. If the cache folder cannot be listed, nothing is
     * saved.
     */
    public synchronized static void add(Context ctx, WebView srcWebView, String guid, String lastModifiedMs, long expiry) {
        cleanUp(ctx);

        if (cache == null && !createCache(ctx)) {
            return;
        }

        //Expiry als UNIX-Timestamp
        expiry += System.currentTimeMillis();

        // The file is named guid + ".webarchive", which is the map key that has and getFile
        // rebuild from a name without extension.
        File webArchive = saveWebArchive(ctx, guid, lastModifiedMs, srcWebView);
        String name = webArchive.getName();
        saveExpiry(ctx, name + ".txt", expiry);

        cache.put(name, new CacheFileContainer(webArchive, expiry));
    }

    /**
     * Replaces any existing map, then adds one entry per listed archive with the expiry read from
     * its .txt sibling. Returns false only when the folder listing fails, leaving an empty map.
     */
    private synchronized static boolean createCache(Context ctx) {
        cache = new HashMap<String, CacheFileContainer>();
        File[] archives = getPathFile(ctx).listFiles(new GuidFilter(""));
        if (archives == null) {
            return false;
        }
        for (File archive : archives) {
            File expiryF = new File(archive.getParentFile(), archive.getName() + ".txt");
            cache.put(archive.getName(), new CacheFileContainer(archive, readExpiry(ctx, expiryF)));
        }
        return true;
    }

    /**
     * One sweep per six calls: call 1 sweeps (0→1), calls 2–5 count up to 5, call 6 resets to 0
     * and call 7 sweeps again. Calls made from inside delete advance the same counter.
     */
    public synchronized static void cleanUp(Context ctx) {
        if (cleanUpCounter == 0) {
            // Counted before the sweep, so the deletes it makes do not start another one.
            cleanUpCounter++;
            cleanUpNow(ctx);
        } else if (cleanUpCounter > 0 && cleanUpCounter < CLEANUP_RATIO) {
            cleanUpCounter++;
        } else if (cleanUpCounter == CLEANUP_RATIO) {
            cleanUpCounter = 0;
        }
    }

    public synchronized static void cleanUpNow(Context ctx) {
        if (cache == null || cache.keySet() == null) {
            createCache(ctx);
        }

        // Iterates over a copied key array because delete removes map entries during the loop.
        Object[] currCache = cache.keySet().toArray();
        for (int i = 0; i < currCache.length; i++) {
            String aCurr = (String) currCache[i];
            // A sweep nested in a delete may have removed this key already.
            if (!aCurr.contains(".txt") && cache.containsKey(aCurr)) {
                if (isExpired(aCurr)) {
                    delete(ctx, aCurr);
                }
            }
        }
    }

    public synchronized static void clear(Context ctx) {
        if (cache == null) {
            createCache(ctx);
        }

        File[] f = getPathFile(ctx).listFiles();
        for (File aF : f) {
            //Lösche alle Dateien
            aF.delete();
        }

        //Leere Cache completely
        cache.clear();
    }

    /**
     * Expects the archive name with extension and removes the archive, its .txt sibling and the
     * map entry, then advances the cleanup counter. An unknown name gives a null lookup, which is
     * logged and rethrown as NullPointerException.
     */
    public synchronized static void delete(Context ctx, String filename) {
        if (cache == null) {
            createCache(ctx);
        }

        try {
            File f = cache.get(filename).file;
            f.delete();
            File expiryF = new File(f.getParentFile(), filename + ".txt");
            expiryF.delete();

            //Datei im Cache löschen
            cache.remove(filename);

            //Clean up aktualisieren
            cleanUp(ctx);
        } catch (NullPointerException e) {
            Log.e(TAG, "Cannot find " + filename);
            throw e;
        }
    }

    /**
     * The name must be in the map (see has); an unknown name throws NullPointerException on the
     * null lookup.
     */
    public static File getFile(Context ctx, String filenameWithoutExtension) {
        cleanUp(ctx);

        if (cache == null)
            createCache(ctx);

        return cache.get(filenameWithoutExtension + ".webarchive").file;
    }

    /**
     * An entry whose file is under 20000 bytes is deleted and reported as absent, so a 15000-byte
     * archive never counts as cached.
     */
    public static boolean has(Context ctx, String filenameWithoutExtension) {
        cleanUp(ctx);

        if (cache == null)
            createCache(ctx);

        filenameWithoutExtension = filenameWithoutExtension + ".webarchive";

        if (cache.containsKey(filenameWithoutExtension)) {
            File f = cache.get(filenameWithoutExtension).file;
            if (f.length() < 20000) {
                delete(ctx, filenameWithoutExtension);
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * An entry missing from the map counts as expired.
     */
    private static boolean isExpired(String filename) {
        try {
            long expiry = cache.get(filename).expiry;
            return System.currentTimeMillis() >= expiry;
        } catch (NullPointerException e) {
            return true;
        }
    }

    private static String getPath(Context ctx) {
        File f = new File(ctx.getFilesDir().toString() + "/webarchivecache/");
        if (!f.exists())
            f.mkdir();
        return f.toString();
    }

    private static File getPathFile(Context ctx) {
        return new File(getPath(ctx));
    }

    /**
     * Reads the file as one decimal number. A read failure or non-numeric text wipes the whole
     * cache through clear and yields 0, a timestamp that is already past.
     */
    private static long readExpiry(Context ctx, File f) {
        StringBuilder s = new StringBuilder();
        String sCurrentLine;
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(f));

            while ((sCurrentLine = br.readLine()) != null) {
                s.append(sCurrentLine);
            }
        } catch (IOException e) {
            clear(ctx);
            e.printStackTrace();
        } finally {
            if (br != null)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        long expiry;
        try {
            expiry = Long.parseLong(s.toString());
        } catch (NumberFormatException e) {
            clear(ctx);
            e.printStackTrace();
            expiry = 0;
        }

        return expiry;
    }

    private static File saveWebArchive(Context ctx, String guid, String lastModified, WebView srcWebView) {
        File f = new File(getPath(ctx), guid + ".webarchive");
        f.setWritable(true, false);
        Log.d(TAG, "Trying to save web archive at " + f.getAbsolutePath());
        srcWebView.saveWebArchive(f.getAbsolutePath());
        return f;
    }

    /**
     * Writes the timestamp as decimal text; a write failure is only printed and the file is still
     * returned.
     */
    private static File saveExpiry(Context ctx, String filename, long expiry) {
        File f = new File(getPath(ctx), filename);
        FileWriter fw;
        try {
            fw = new FileWriter(f);
            fw.write(String.valueOf(expiry));
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }
}
