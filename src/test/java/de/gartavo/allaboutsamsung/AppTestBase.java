/*
 * Gives the Robolectric test classes a shared harness. NewsSiteServer is started once per test
 * class from stubs/data, and before each test the app's static fields and its cache are reset so
 * that one test's state does not carry into the next. serve builds a temporary data folder and
 * points the "standin.data" system property at it. freshState clears that property again, so a
 * served folder lasts for one test only. waitFor drives the main looper in small steps until a
 * condition holds, and startMain uses it to return only once the news list has rows.
 */
package de.gartavo.allaboutsamsung;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.cache.CacheManager;
import de.gartavo.allaboutsamsung.fragments.NewsList;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.NewsSiteServer;

/** Starts the news-site stand-in and runs the main looper until a condition holds. */
public abstract class AppTestBase {

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs once before any test of a subclass. The second argument is a path to a PKCS#12
        // trust store file.
        NewsSiteServer.start("stubs/data", "target/stub-trust.p12");
    }

    /** Serves the shipped data and starts the app's static state afresh, as a new process would. */
    @Before
    public void freshState() {
        System.clearProperty("standin.data");
        // Static fields keep their values between tests run in the same class loader, so each one
        // the app uses must be put back here. A new static field left out would make tests depend
        // on the order they run in.
        NewsList.articleOffset = 0;
        NewsList.failCount = 0;
        NewsList.isLoading = false;
        NewsList.lastSetSize = NewsList.listItems;
        NewsList.query = null;
        CategoryActivity.catSlug = null;
        CategoryActivity.tag = null;
        MainActivity.netRssTask = null;
        LoadArticleTask.lastGuid = "";
        LoadArticleTask.lastArticleURL = "";
        CacheManager.clearCache();
    }

    /** Serves the data of a folder made from the given files (name, then content). */
    public static File serve(String... files) throws IOException {
        File dir = Files.createTempDirectory("standin").toFile();
        // Arguments come in pairs, name then content. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and serve("posts.tsv", text) writes
        // exactly one file.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // Requests made later in the test read from this folder until freshState clears the
        // property. The folder itself is not deleted.
        System.setProperty("standin.data", dir.getPath());
        return dir;
    }

    /**
     * Reads a shipped data file as UTF-8 so a test can extend it and pass the result to serve.
     */
    public static String shipped(String name) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/data", name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each round first runs main-looper tasks due within 50 ms of simulated time, then checks the
     * condition, then sleeps 50 ms of real time so background threads can move on. Once 60 s of
     * real time have passed, it fails with an AssertionError. The check comes before the deadline
     * test, so a condition that turns true on the last round still passes.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The rows of the main screen's news list. */
    public static NewsAdapter rows(MainActivity activity) {
        return (NewsAdapter) ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
    }

    /** The action bar's progress indicator. */
    public static View actionBarProgress(MainActivity activity) {
        // The progress view is a framework id looked up by name. findViewById gives null if the
        // decor view holds no such view.
        return activity.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
    }

    /** Starts MainActivity after the legal notice was accepted. */
    public static MainActivity startMain() {
        return startMain(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static MainActivity startMain(android.content.Intent intent) {
        // Setting firstrun to false skips the legal notice. commit writes synchronously, so the
        // activity already sees the value when it is created.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0)
                .edit().putBoolean("firstrun", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        final MainActivity activity = controller.get();
        // Both checks are needed because the list view may not exist yet. Callers can read rows at
        // once after this returns.
        waitFor(() -> activity.findViewById(android.R.id.list) != null
                && ((android.widget.ListView) activity.findViewById(android.R.id.list)).getCount() > 0);
        return activity;
    }
}
