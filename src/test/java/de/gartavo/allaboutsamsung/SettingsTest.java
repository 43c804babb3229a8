/*
 * Drives MainActivity through its menu items with Robolectric and checks the settings screen, the
 * first-run legal notice, the giveaway key item and the live page. Each test builds the started
 * activities from the Intents MainActivity fires and hands their result codes back with
 * receiveResult, because Robolectric does not make that round trip by itself. Two helpers read
 * state the app keeps outside its views: menuItem takes MainActivity's static MenuItem fields by
 * reflection, and finalCode reads the stored giveaway code from shared preferences.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.view.MenuItem;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * Reads a static MenuItem field of MainActivity by its name; get(null) works only because the
     * field is static. A missing or inaccessible field becomes an AssertionError, so the test
     * fails instead of stopping with an error.
     */
    static MenuItem menuItem(String name) {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (MenuItem) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gives the code stored under finalCode in the PREFERENCE preferences (mode 0 is private), or
     * null while none has been stored.
     */
    static String finalCode() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0).getString("finalCode", null);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void changedSettingsReloadTheListAndUnchangedOnesDoNot() {
        MainActivity main = startMain();
        // ConfigButton starts ConfigActivity; that Intent is kept so the result can later be
        // routed back to main as the answer to the same request.
        shadowOf(main).clickMenuItem(R.id.ConfigButton);
        Intent forResult = shadowOf(main).getNextStartedActivity();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, forResult).setup().get();
        // Each key is also the assertion message, so a missing preference names itself in the
        // failure.
        for (String key : new String[] {"useTabletUi", "useDarkColors", "loadImages", "showBigPictures", "hiddenslugs", "pushUpdates", "pushUpdatesFor"}) {
            assertNotNull(key, config.findPreference(key));
        }
        // The hiddenslugs click listener is called directly, and the activity it starts must carry
        // hideConfig set to true.
        config.findPreference("hiddenslugs").getOnPreferenceClickListener().onPreferenceClick(config.findPreference("hiddenslugs"));
        assertTrue(shadowOf(config).getNextStartedActivity().getBooleanExtra("hideConfig", false));

        ((ListPreference) config.findPreference("showBigPictures")).setValue("all");
        config.finish();
        assertEquals(MainActivity.RESULT_RELOAD, shadowOf(config).getResultCode());
        shadowOf(main).receiveResult(forResult, shadowOf(config).getResultCode(), null);
        // The reload shows up as a new adapter instance, so the old one is kept to compare by
        // identity; the new one may still be filling, hence the second wait for 20 rows.
        NewsAdapter shown = rows(main);
        waitFor(() -> rows(main) != shown);
        NewsAdapter reloaded = rows(main);
        waitFor(() -> reloaded.getCount() == 20);
        // With showBigPictures at "all", row 5 also gets view type 1, the type StartTest sees on
        // row 0 but not on row 1.
        assertEquals(1, reloaded.getItemViewType(5));

        // A fresh ConfigActivity closed without changes reports RESULT_NOTHING even though
        // showBigPictures now holds "all", so a value already stored does not count as a change.
        ConfigActivity unchanged = Robolectric.buildActivity(ConfigActivity.class, forResult).setup().get();
        unchanged.finish();
        assertEquals(MainActivity.RESULT_NOTHING, shadowOf(unchanged).getResultCode());
    }

    @Test
    public void firstRunShowsTheLegalNoticeUntilAcceptedAndDecliningCloses() {
        // No notice has been accepted at this start, so the first activity MainActivity starts is
        // the legal notice.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent notice = shadowOf(first).getNextStartedActivity();
        assertEquals(LegalNoticeActivity.class.getName(), notice.getComponent().getClassName());
        LegalNoticeActivity decline = Robolectric.buildActivity(LegalNoticeActivity.class, notice).setup().get();
        decline.findViewById(R.id.decline).performClick();
        // The decline result is handed back by hand, and main must finish on it.
        shadowOf(first).receiveResult(notice, shadowOf(decline).getResultCode(), null);
        assertTrue(first.isFinishing());

        // The same notice Intent is reused. Accepting reports RESULT_NOTHING, and a later start
        // opens no activity, which shows the acceptance is stored.
        LegalNoticeActivity accept = Robolectric.buildActivity(LegalNoticeActivity.class, notice).setup().get();
        accept.findViewById(R.id.accept).performClick();
        assertEquals(MainActivity.RESULT_NOTHING, shadowOf(accept).getResultCode());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(second).getNextStartedActivity());

        // Opened from the menu, the notice hides accept, and decline only closes the notice.
        shadowOf(second).clickMenuItem(R.id.legal_notice);
        Intent fromMenu = shadowOf(second).getNextStartedActivity();
        LegalNoticeActivity justClose = Robolectric.buildActivity(LegalNoticeActivity.class, fromMenu).setup().get();
        assertEquals(View.GONE, justClose.findViewById(R.id.accept).getVisibility());
        justClose.findViewById(R.id.decline).performClick();
        assertTrue(justClose.isFinishing());
    }

    @Test
    public void theKeyItemShowsTheCodeWhileTodayIsInTheGiveawayRange() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5d1f0a2b3c4d5e6f");
        MainActivity main = startMain();
        // The key item stays hidden until GiveawayButtonHandler shows it, so the test waits on its
        // visibility.
        waitFor(() -> menuItem("keyButton").isVisible());
        shadowOf(main).clickMenuItem(R.id.KeyButton);
        // The expected code comes from the same Utils method, so the test checks its length of 10,
        // the dialog text, and that the shown code is the one stored as finalCode.
        String code = Utils.getGiveawayCode(main);
        assertEquals(10, code.length());
        assertEquals("Your code: " + code, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(code, finalCode());
    }

    @Test
    public void aPastOrMalformedRangeHidesTheKeyAndResetsTheCode() throws Exception {
        // The first range lies in the past and the second holds a date that can't be parsed; both
        // must hide the item and store "0".
        for (String range : new String[] {"-20 -10", "2026-99-99 2026-12-31"}) {
            // Storing "ABC" each round makes the wait below prove a reset, since without it the
            // second round would already see the "0" left by the first.
            RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0).edit().putString("finalCode", "ABC").commit();
            serve("posts.tsv", shipped("posts.tsv"), "giveaway.txt", range);
            startMain();
            waitFor(() -> "0".equals(finalCode()));
            assertFalse(menuItem("keyButton").isVisible());
        }
    }

    @Test
    public void theLiveViewLoadsTheLivePage() throws Exception {
        MainActivity main = startMain();
        // The live item starts hidden, and only LiveHandler makes it visible.
        assertFalse(menuItem("liveButton").isVisible());
        // clickMenuItem hands the item id to the activity's menu handling without checking
        // visibility, so LiveView opens anyway.
        shadowOf(main).clickMenuItem(R.id.LiveButton);
        LiveView live = Robolectric.buildActivity(LiveView.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The WebView is taken as the first child of LiveView's content view.
        WebView page = (WebView) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://live.newsportal.example/", shadowOf(page).getLastLoadedUrl());
    }
}
