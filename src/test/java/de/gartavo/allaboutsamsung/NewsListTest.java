/*
 * Tests the main news list: paging in steps of 20 by scrolling, pull-to-refresh, a reset to the
 * first page on a new start or search, parsing of empty feed fields, opening, sharing and
 * reloading a post, the featured story, and the no-connection view. The tests call NewsList
 * methods such as onScroll, reload and onItemLongClick directly, or feed MotionEvents to the
 * ListView. They then poll with waitFor on row counts and on static fields such as
 * NewsList.articleOffset and LoadArticleTask.lastGuid.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.widget.ShareActionProvider;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.NewsAdapter;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.async.LoadNewsListTask;
import de.gartavo.allaboutsamsung.cache.CacheManager;
import de.gartavo.allaboutsamsung.fragments.NewsList;
import de.gartavo.allaboutsamsung.rss.RSSItem;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends AppTestBase {

    static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    static void scrollToSecondPage(MainActivity activity) {
        ((NewsList) TabManager.findFragmentByPosition(activity, 1)).onScroll(list(activity), 15, 5, 20);
        waitFor(() -> list(activity).getCount() == 40);
    }

    static void touch(View view, int action, float y) {
        // downTime 0 and x 50 are fixed, and only the action and y change between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 50, y, 0));
    }

    @Test
    public void scrollingToTheEndAddsTheNextPageAndAPullReloadsTheFirst() {
        MainActivity activity = startMain();
        scrollToSecondPage(activity);
        NewsAdapter adapter = (NewsAdapter) list(activity).getAdapter();
        // Row 20 is the first row of page two, guid 1028, shown with the ordinary view type 0.
        assertEquals("1028", adapter.getGuid(20));
        assertEquals(0, adapter.getItemViewType(20));

        ListView listView = list(activity);
        // Down at y 10, then moves in 40-pixel steps to 1000, then up. This pulls far enough to
        // reload, bringing the list back to one page of 20 rows and articleOffset to 0.
        touch(listView, MotionEvent.ACTION_DOWN, 10);
        for (int y = 40; y <= 1000; y += 40) {
            touch(listView, MotionEvent.ACTION_MOVE, y);
        }
        touch(listView, MotionEvent.ACTION_UP, 1000);
        waitFor(() -> list(activity).getCount() == 20);
        assertEquals(0, NewsList.articleOffset);
    }

    @Test
    public void aNewStartOrSearchAfterScrollingListsFromTheFirstPage() {
        scrollToSecondPage(startMain());
        // freshState does not run between these starts, so the reset to 20 rows from 1048 comes
        // from the new activity itself.
        MainActivity again = startMain();
        assertEquals(20, list(again).getCount());
        assertEquals("1048", rows(again).getGuid(0));

        scrollToSecondPage(again);
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "Pixel Watch");
        assertEquals(5, list(startMain(search)).getCount());
    }

    @Test
    public void afterASearchTheMainListAndARefreshPageThroughTheNewsFeed() throws Exception {
        StringBuilder posts = new StringBuilder(shipped("posts.tsv"));
        for (int i = 1; i <= 20; i++) {
            // Adds 20 tab-separated posts with guids 2001 to 2020, each titled Quiz, so the search
            // fills a whole page.
            posts.append(2000 + i).append("\t500\tquiz-").append(i).append("\tapps\tandroid\tQuiz ").append(i).append("\tQuiz.\n");
        }
        serve("posts.tsv", posts.toString());
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "Quiz");
        assertEquals("2001", rows(startMain(search)).getGuid(0));
        // After a search, a plain start pages through the news feed: its second page begins at
        // 1028, not at search results.
        MainActivity main = startMain();
        scrollToSecondPage(main);
        assertEquals("1028", rows(main).getGuid(20));

        MainActivity found = startMain(search);
        ((NewsList) TabManager.findFragmentByPosition(found, 1)).reload();
        waitFor(() -> "1048".equals(rows(found).getGuid(0)));
        scrollToSecondPage(found);
    }

    @Test
    public void aPostWithoutCategoriesAndTagsListsThemEmpty() throws Exception {
        // The appended row leaves the category and tag columns empty. Its guid 1 comes first in
        // myRssFeed, and both fields read as empty strings.
        serve("posts.tsv", shipped("posts.tsv") + "1\t0.5\tplain-post\t\t\tPlain post\tText.\n");
        startMain();
        RSSItem item = LoadNewsListTask.myRssFeed.getTitleList().get(0);
        assertEquals("1", item.getGuid());
        assertEquals("", item.getCategories());
        assertEquals("", item.getTags());
    }

    @Test
    public void tappingARowOpensThePostAndRefreshReloadsIt() throws Exception {
        MainActivity activity = startMain();
        ListView listView = list(activity);
        String guid = ((NewsAdapter) listView.getAdapter()).getGuid(3);
        listView.performItemClick(listView.getChildAt(3), 3, 3);
        waitFor(() -> LoadArticleTask.lastGuid.equals(guid));
        assertEquals(2, MainActivity.pager.getCurrentItem());

        // ActivityChooserModel is reached by reflection to read the share intent that the
        // ShareActionProvider holds for the open post.
        Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(
                get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals("http://articles.example/?p=" + guid, shared.getStringExtra(Intent.EXTRA_TEXT));

        // After the cached copy is removed, Refresh on the article page has to download and cache
        // the post again.
        CacheManager.removeArticle(Integer.valueOf(guid));
        shadowOf(activity).clickMenuItem(R.id.RefreshButton);
        waitFor(() -> CacheManager.isExisting(Integer.valueOf(guid)));

        // Back from the article returns the pager to the list page, 1.
        activity.onBackPressed();
        assertEquals(1, MainActivity.pager.getCurrentItem());
    }

    @Test
    public void longPressOffersShareWithTitleAndLinkAndRead() {
        MainActivity activity = startMain();
        ListView listView = list(activity);
        NewsAdapter adapter = (NewsAdapter) listView.getAdapter();
        NewsList newsList = (NewsList) TabManager.findFragmentByPosition(activity, 1);
        newsList.onItemLongClick(listView, listView.getChildAt(2), 2, 2);
        // Dialog item 0 shares through a chooser wrapping an intent with the quoted title as
        // subject and the post link as text. Item 1 opens the post.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("\"" + adapter.getTitle(2) + "\" read on Tech2", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://articles.example/?p=" + adapter.getGuid(2), share.getStringExtra(Intent.EXTRA_TEXT));

        newsList.onItemLongClick(listView, listView.getChildAt(2), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> LoadArticleTask.lastGuid.equals(adapter.getGuid(2)));
    }

    @Test
    public void featuredStoryShowsWhenTheSiteHasOneAndCollapsesWhenNot() throws Exception {
        MainActivity activity = startMain();
        WebView featured = (WebView) activity.findViewById(R.id.featuredWebView);
        waitFor(() -> shadowOf(featured).getLastLoadData() != null);
        assertTrue(shadowOf(featured).getLastLoadData().data.contains("Featured: the Galaxy S30 update"));

        // Serving a folder with only posts.tsv leaves out the other shipped files. After the
        // reload, the featured view collapses to height 0.
        serve("posts.tsv", shipped("posts.tsv"));
        ((NewsList) TabManager.findFragmentByPosition(activity, 1)).reload();
        waitFor(() -> featured.getLayoutParams().height == 0);
    }

    @Test
    public void repeatedFailuresShowTheNoConnectionViewAndItsButtonReloads() throws Exception {
        MainActivity activity = startMain();
        // The failing data is served for the reload, and the noConnection view becomes visible.
        serve("giveaway.txt", "0 0");
        ((NewsList) TabManager.findFragmentByPosition(activity, 1)).reload();
        View noConnection = activity.findViewById(R.id.noConnection);
        waitFor(() -> noConnection.getVisibility() == View.VISIBLE);

        System.clearProperty("standin.data");
        // The shipped data is served again and failCount is zeroed before the view's reload button
        // is pressed.
        NewsList.failCount = 0;
        activity.findViewById(R.id.reload).performClick();
        waitFor(() -> list(activity).getCount() == 20 && noConnection.getVisibility() == View.GONE);
    }
}
