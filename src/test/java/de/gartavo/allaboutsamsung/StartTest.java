/*
 * Checks MainActivity's start on a phone layout: the list of the newest posts, the pager's
 * starting page, the newest post opened on the article page, a scheduled alarm, the dialog shown
 * without a network, and the action bar progress while a post loads. The tests use waitFor for
 * work that ends on background threads, and they idle the main looper where a posted message must
 * run first.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;
import de.gartavo.allaboutsamsung.fragments.YouTubeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startListsTheNewestPostsOpensTheNewestAndSchedulesChecks() {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        NewsAdapter adapter = (NewsAdapter) list.getAdapter();
        assertEquals(20, list.getCount());
        // Row 0 holds post 1048, the newest, with view type 1, while row 1 has type 0, so the top
        // row is laid out apart from the rest.
        assertEquals("1048", adapter.getGuid(0));
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        View row = adapter.getView(1, null, list);
        // The date must be two digits, a dot, two digits, a dot, a four-digit year beginning with
        // 20, then hours and minutes.
        assertTrue(((TextView) row.findViewById(de.cbruegg.tech2.R.id.date)).getText().toString()
                .matches("\\d\\d\\.\\d\\d\\.20\\d\\d \\d\\d:\\d\\d"));
        // On a phone, TabManager maps page 1 to the news list, which is where the pager starts.
        assertEquals(1, MainActivity.pager.getCurrentItem());
        assertEquals("Hirek", MainActivity.pager.getAdapter().getPageTitle(1));

        // lastGuid is set only after LoadArticleTask shows a post, so reaching 1048 means the
        // newest post opened without a click.
        waitFor(() -> LoadArticleTask.lastGuid.equals("1048"));
        ArticleViewer viewer = (ArticleViewer) TabManager.findFragmentByPosition(activity, 2);
        // Position 2 goes through TabManager to the article page, whose WebView received the
        // base64 data URL built in onPostExecute.
        assertTrue(shadowOf(viewer.viewer).getLastLoadedUrl().startsWith("data:text/html"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The start must leave at least one alarm scheduled.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void aStartWithoutANetworkSaysSoAndCloseEndsIt() {
        // A null active network makes the device look offline before the activity starts.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = startMain();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(de.cbruegg.tech2.R.string.noConnection), shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs anything the click posted before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressShowsWhileLoadingAndHidesAfter() {
        MainActivity activity = startMain();
        View progress = actionBarProgress(activity);
        // Both start loads, the YouTube list and the newest post, must be over and the progress
        // hidden, so any progress seen next comes from loadMostRecentPost alone.
        waitFor(() -> YouTubeTab.adapter != null && !LoadArticleTask.lastGuid.equals(""));
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        MainActivity.loadMostRecentPost(activity);
        // ProgressManager sends its show or hide message to a Handler on the main looper, so the
        // looper is idled before the view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertFalse(progress.isShown());
    }
}
