package de.gartavo.allaboutsamsung;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
        NewsSiteServer.start("stubs/data", "target/stub-trust.p12");
    }

    @Before
    public void useShippedData() {
        System.clearProperty("standin.data");
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /** Starts MainActivity after the legal notice was accepted. */
    public static MainActivity startMain() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0)
                .edit().putBoolean("firstrun", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        waitFor(() -> activity.findViewById(android.R.id.list) != null
                && ((android.widget.ListView) activity.findViewById(android.R.id.list)).getCount() > 0);
        return activity;
    }
}
