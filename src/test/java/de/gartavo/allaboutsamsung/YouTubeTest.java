package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.VideoAdapter;
import de.gartavo.allaboutsamsung.fragments.YouTubeTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest extends AppTestBase {

    @Test
    public void thePlaylistPagesForwardAndBackRefreshesAndOpensVideos() {
        MainActivity activity = startMain();
        MainActivity.pager.setCurrentItem(0);
        ListView videos = (ListView) activity.findViewById(R.id.videoList);
        waitFor(() -> videos.getCount() == 20);
        VideoAdapter first = YouTubeTab.adapter;
        assertEquals("Unboxing: Galaxy S30 (1)", ((TextView) videos.getChildAt(0).findViewById(R.id.text)).getText().toString());

        videos.setSelection(19);
        waitFor(() -> videos.getCount() == 40);
        assertEquals("Unboxing: Galaxy S30 (21)", ((TextView) first.getView(20, null, videos).findViewById(R.id.text)).getText().toString());
        assertEquals(true, YouTubeTab.hasPreviousPage);

        activity.onBackPressed();
        waitFor(() -> YouTubeTab.adapter != first && videos.getCount() == 20);
        assertEquals(0, MainActivity.pager.getCurrentItem());

        VideoAdapter back = YouTubeTab.adapter;
        shadowOf(activity).clickMenuItem(R.id.RefreshButton);
        waitFor(() -> YouTubeTab.adapter != back);
        assertNotSame(back, YouTubeTab.adapter);

        videos.performItemClick(videos.getChildAt(1), 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.youtube.com/watch?v=" + YouTubeTab.adapter.getVideoId(1), open.getDataString());
    }
}
