/*
 * Checks the YouTube tab: the playlist pages in 20 rows at a time when the last row is selected,
 * back steps to the page before, refresh builds a new adapter, and a row opens its video either
 * through an ACTION_VIEW Intent or in the embedded player. A second test checks that a failed page
 * load hides the progress again and does not stop later loads. The tab keeps its adapter and
 * player in static fields, so the tests read and set those directly and reset the player when
 * done.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.VideoAdapter;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.fragments.YouTubeTab;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest extends AppTestBase {

    /**
     * Builds the row with getView and no recycled view, so it can read positions that are not on
     * screen, such as 20.
     */
    static String title(ListView videos, int position) {
        return ((TextView) YouTubeTab.adapter.getView(position, null, videos).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Writes YouTubeTab's static isInitialized and player fields by reflection; set(null, ...)
     * works only because both fields are static.
     */
    static void setPlayer(boolean initialized, YouTubePlayer player) throws Exception {
        Field isInitialized = YouTubeTab.class.getDeclaredField("isInitialized");
        Field playerField = YouTubeTab.class.getDeclaredField("player");
        isInitialized.setAccessible(true);
        playerField.setAccessible(true);
        isInitialized.set(null, initialized);
        playerField.set(null, player);
    }

    @Test
    public void thePlaylistPagesForwardAndBackRefreshesAndOpensVideos() throws Exception {
        MainActivity activity = startMain();
        MainActivity.pager.setCurrentItem(0);
        ListView videos = (ListView) activity.findViewById(R.id.videoList);
        waitFor(() -> videos.getCount() == 20);
        VideoAdapter first = YouTubeTab.adapter;
        // Row 0's title ends in (1), so the first page starts with the first video.
        assertEquals("Unboxing: Galaxy S30 (1)", ((TextView) videos.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // Selecting the last row, 19, asks for the next page: 20 more rows make 40, and from then
        // on there is a previous page.
        videos.setSelection(19);
        waitFor(() -> videos.getCount() == 40);
        assertEquals("Unboxing: Galaxy S30 (21)", title(videos, 20));
        assertEquals(true, YouTubeTab.hasPreviousPage);
        videos.setSelection(39);
        // The third page brings only 8 rows, making 48 in all.
        waitFor(() -> videos.getCount() == 48);

        // Back replaces the adapter with one holding the page before the last, 20 rows starting at
        // video 21.
        activity.onBackPressed();
        waitFor(() -> YouTubeTab.adapter != first && videos.getCount() == 20);
        assertEquals("Unboxing: Galaxy S30 (21)", title(videos, 0));
        VideoAdapter second = YouTubeTab.adapter;
        // A second back gives page one again and leaves the pager on the YouTube page, 0, instead
        // of leaving the tab.
        activity.onBackPressed();
        waitFor(() -> YouTubeTab.adapter != second && videos.getCount() == 20);
        assertEquals("Unboxing: Galaxy S30 (1)", title(videos, 0));
        assertEquals(0, MainActivity.pager.getCurrentItem());

        VideoAdapter back = YouTubeTab.adapter;
        // A refresh is seen only as a new adapter instance, not as changed content.
        shadowOf(activity).clickMenuItem(R.id.RefreshButton);
        waitFor(() -> YouTubeTab.adapter != back);
        assertNotSame(back, YouTubeTab.adapter);

        // With no ready player, a click starts ACTION_VIEW on the video's watch address.
        videos.performItemClick(videos.getChildAt(1), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.youtube.com/watch?v=" + YouTubeTab.adapter.getVideoId(1), open.getDataString());

        String[] loaded = new String[1];
        // The proxy records the id passed to loadVideo and returns null from every method.
        setPlayer(true, (YouTubePlayer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {YouTubePlayer.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("loadVideo")) {
                        loaded[0] = (String) args[0];
                    }
                    return null;
                }));
        try {
            // With the player marked as initialized, the click loads the video into it and starts
            // no activity.
            videos.performItemClick(videos.getChildAt(2), 2, 2);
            assertEquals(YouTubeTab.adapter.getVideoId(2), loaded[0]);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            setPlayer(false, null);
        }
    }

    @Test
    public void aFailedPageLoadEndsItsProgressAndTheNextScrollLoadsAgain() throws Exception {
        MainActivity activity = startMain();
        MainActivity.pager.setCurrentItem(0);
        ListView videos = (ListView) activity.findViewById(R.id.videoList);
        // The first page and the start's article load must both be over, so the progress is hidden
        // before the failing load begins.
        waitFor(() -> videos.getCount() == 20 && !LoadArticleTask.lastGuid.equals(""));
        View progress = actionBarProgress(activity);
        waitFor(() -> progress.getVisibility() != View.VISIBLE);

        // From here on only giveaway.txt is served, and the next page load is expected to fail.
        serve("giveaway.txt", "0 0");
        // addLoad and removeLoad are static synchronized, so holding ProgressManager's class lock
        // keeps the worker's removeLoad waiting; idling runs the Handler message that shows the
        // progress.
        synchronized (ProgressManager.class) { // the failed load can't end before its start is seen
            videos.setSelection(19);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, progress.getVisibility());
        }
        waitFor(() -> progress.getVisibility() != View.VISIBLE);

        System.clearProperty("standin.data");
        // Moving to row 0 and back to 19 makes a fresh scroll to the end; reaching 40 rows shows
        // the failed page did not block paging.
        videos.setSelection(0);
        videos.setSelection(19);
        waitFor(() -> videos.getCount() == 40);
    }
}
