/*
 * Runs MainActivity under a wide landscape configuration, where the news list fragment stands
 * beside the pager. It checks the tablet page mapping and that rotating to portrait restarts the
 * activity.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.widget.ListView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.fragments.NewsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletTest extends AppTestBase {

    @Test
    public void theListStandsBesideThePagerAndRotationRestarts() {
        MainActivity activity = startMain();
        // NewsList sits at R.id.fragment with a width of 400, and the pager keeps three pages,
        // with page 1 being the article.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof NewsList);
        assertEquals(3, MainActivity.pager.getAdapter().getCount());
        assertEquals("Cikknézet", MainActivity.pager.getAdapter().getPageTitle(1));
        assertEquals(400, activity.findViewById(R.id.fragment).getLayoutParams().width);

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Clicking the third row loads post 1046. On a tablet, TabManager maps the article page 2
        // to pager position 1, which the pager must then be showing.
        list.performItemClick(list.getChildAt(2), 2, 2);
        waitFor(() -> LoadArticleTask.lastGuid.equals("1046"));
        assertEquals(1, MainActivity.pager.getCurrentItem());

        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        // A portrait configuration passed to onConfigurationChanged makes the activity start a new
        // MainActivity and finish itself instead of rearranging its views.
        activity.onConfigurationChanged(portrait);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
