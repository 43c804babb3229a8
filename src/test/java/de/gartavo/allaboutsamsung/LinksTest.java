/*
 * Tests how MainActivity routes VIEW links. Tag and category URLs filter the list, dated post URLs
 * and links inside an article open the post, live-site links start LiveView, and YouTube links
 * become an outside VIEW intent. open wraps startMain, so it returns only once the list has rows.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinksTest extends AppTestBase {

    static MainActivity open(String link) {
        return startMain(new Intent(Intent.ACTION_VIEW, Uri.parse(link), RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @Test
    public void tagAndCategoryLinksListThatTagOrCategory() {
        // A /tag/ path sets CategoryActivity.tag and the action bar title, giving 9 rows with
        // newest guid 1043.
        MainActivity activity = open("http://newsportal.example/tag/camera/");
        assertEquals("camera", CategoryActivity.tag);
        assertEquals("Tag: \"camera\"", MainActivity.actionBar.getTitle());
        assertEquals(9, rows(activity).getCount());
        assertEquals("1043", rows(activity).getGuid(0));

        // A category path without a trailing slash is still parsed to the slug "tablets".
        activity = open("http://newsportal.example/category/tablets");
        assertEquals("tablets", CategoryActivity.catSlug);
        assertEquals(8, rows(activity).getCount());
        assertEquals("1047", rows(activity).getGuid(0));
    }

    @Test
    public void datedLinksAndInArticleLinksOpenPosts() {
        // A dated link opens post 1045 on pager page 2, and the URL is kept unchanged in
        // lastArticleURL.
        open("http://newsportal.example/2026/12/nova-phone-x-review-fast-and-bright/");
        waitFor(() -> LoadArticleTask.lastGuid.equals("1045"));
        assertEquals("http://newsportal.example/2026/12/nova-phone-x-review-fast-and-bright/", LoadArticleTask.lastArticleURL);
        assertEquals(2, MainActivity.pager.getCurrentItem());

        ArticleViewer article = (ArticleViewer) TabManager.findFragmentByPosition(MainActivity.instance, 2);
        // A link clicked inside the article opens another post, 1044, through the same routing.
        shadowOf(article.viewer).getWebViewClient().shouldOverrideUrlLoading(article.viewer,
                "http://newsportal.example/2026/12/orion-tablet-launch-date-confirmed/");
        waitFor(() -> LoadArticleTask.lastGuid.equals("1044"));
    }

    @Test
    public void liveSiteLinksOpenTheLiveView() {
        MainActivity activity = open("http://live.newsportal.example/");
        // getNextStartedActivity removes each intent it returns, so the second check sees the
        // start caused by the direct handleUri call.
        assertEquals(LiveView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MainActivity.handleUri(Uri.parse("http://live.newsportal.example/"), activity);
        assertEquals(LiveView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void youTubeLinksOpenTheVideo() {
        MainActivity activity = startMain();
        MainActivity.handleUri(Uri.parse("http://www.youtube.com/watch?v=sQGMrb9h_Im"), activity);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://www.youtube.com/watch?v=sQGMrb9h_Im", video.getDataString());

        ArticleViewer article = (ArticleViewer) TabManager.findFragmentByPosition(activity, 2);
        // The https link with &t=10 is not loaded in the WebView. It is handed on as http with
        // only the v parameter left.
        assertTrue(shadowOf(article.viewer).getWebViewClient().shouldOverrideUrlLoading(article.viewer,
                "https://www.youtube.com/watch?v=B_LK777pzNk&t=10"));
        assertEquals("http://www.youtube.com/watch?v=B_LK777pzNk", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
