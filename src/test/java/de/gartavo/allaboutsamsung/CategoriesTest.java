/*
 * Tests the category screen: listing categories with their post counts, picking one to filter the
 * main list, hiding one, and the search path of MainActivity. categories builds CategoryActivity
 * with a hideConfig extra, and catList and afterLoad wait on its list. Results are read from
 * static fields such as CategoryActivity.catSlug and from the main list through the AppTestBase
 * helpers.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.CategoryAdapter;
import de.gartavo.allaboutsamsung.fragments.NewsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestBase {

    static CategoryActivity categories(boolean hideConfig) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class);
        // With hideConfig true, a click toggles the category in the "hiddenslugs" preference
        // instead of picking it, as the second test shows.
        intent.putExtra("hideConfig", hideConfig);
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    static ListView catList(CategoryActivity activity, int rows) {
        ListView list = (ListView) activity.findViewById(R.id.CatList);
        // Waits for an exact row count, so a list that stops at a different count fails by timeout
        // instead of passing early.
        waitFor(() -> list.getCount() == rows);
        return list;
    }

    /** The list once the fresh load has ended, whether it failed or not. */
    static ListView afterLoad(CategoryActivity activity) throws InterruptedException {
        // Without the pause, proCat could still be invisible from before the load began, and the
        // wait would return at once.
        Thread.sleep(500);
        waitFor(() -> CategoryActivity.proCat.getVisibility() == View.INVISIBLE);
        return (ListView) activity.findViewById(R.id.CatList);
    }

    @Test
    public void pickingACategoryListsItsPostsAndTheListIsKeptForOfflineStarts() throws Exception {
        MainActivity main = startMain();
        // Robolectric only records the started intent and does not launch it, so the test builds
        // CategoryActivity itself next.
        shadowOf(main).clickMenuItem(R.id.CatButton);
        assertEquals(CategoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CategoryActivity activity = categories(false);
        ListView list = catList(activity, 8);
        CategoryAdapter adapter = (CategoryAdapter) list.getAdapter();
        assertEquals("All articles", adapter.getTitle(0));
        assertEquals("Breaking news (2 articles)", adapter.getTitle(1));
        assertEquals("Tablets (8 articles)", adapter.getTitle(3));
        // Row 0 is "All articles", so row 3 is Tablets. Clicking it finishes the screen, sets
        // catSlug to "tablets" and reloads the main list to 8 posts, newest first with guid 1047.
        list.performItemClick(list.getChildAt(3), 3, 3);
        assertTrue(activity.isFinishing());
        waitFor(() -> rows(main).getCount() == 8);
        assertEquals("tablets", CategoryActivity.catSlug);
        assertEquals("1047", rows(main).getGuid(0));

        // From here the server serves a folder holding only giveaway.txt, yet both later screens
        // still end their load with 8 rows. The second screen is started after the first one
        // finishes, so the list also carries over to a new activity.
        serve("giveaway.txt", "0 0");
        CategoryActivity offline = categories(false);
        catList(offline, 8);
        assertEquals(8, afterLoad(offline).getCount());
        offline.finish();
        assertEquals(8, afterLoad(categories(false)).getCount());
    }

    @Test
    public void hidingACategoryUsesTheHiddenRowForItsPostsUntilItIsShownAgain() {
        MainActivity main = startMain();
        CategoryActivity activity = categories(true);
        ListView list = catList(activity, 8);
        list.performItemClick(list.getChildAt(3), 3, 3);
        // The hidden slug is stored as plain text in the default preferences.
        assertEquals("tablets", PreferenceManager.getDefaultSharedPreferences(activity).getString("hiddenslugs", ""));
        ImageView check = (ImageView) list.getAdapter().getView(3, null, list).findViewById(R.id.btnView);
        assertEquals(R.drawable.btn_check_buttonless_on, shadowOf(check.getDrawable()).getCreatedFromResId());

        NewsList newsList = (NewsList) TabManager.findFragmentByPosition(main, 1);
        newsList.reload();
        // After the reload, the main list has 20 rows and row 1 has view type 2, holding the
        // hidden category's post 1047. Row 2 keeps the ordinary type 0.
        waitFor(() -> rows(main).getCount() == 20 && rows(main).getItemViewType(1) == 2);
        assertEquals("1047", rows(main).getGuid(1));
        assertEquals(0, rows(main).getItemViewType(2));

        list.performItemClick(list.getChildAt(3), 3, 3);
        // The default "x" proves the key still exists and was set to an empty string, not removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("hiddenslugs", "x"));
        newsList.reload();
        waitFor(() -> rows(main).getItemViewType(1) == 0);
    }

    @Test
    public void searchListsMatchingPostsAndSaysWhenNoneMatch() {
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "Pixel Watch");
        MainActivity activity = startMain(search);
        assertEquals(5, rows(activity).getCount());
        assertTrue(rows(activity).getTitle(4).startsWith("Pixel Watch 5"));

        search.putExtra(SearchManager.QUERY, "no such phone");
        // The same intent is reused with a new query. When nothing matches, the noConnection view
        // is shown with a search message instead of rows.
        MainActivity none = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        waitFor(() -> none.findViewById(R.id.noConnection).getVisibility() == View.VISIBLE);
        assertEquals("No articles match your search.", ((TextView) none.findViewById(R.id.noConText)).getText().toString());
    }
}
