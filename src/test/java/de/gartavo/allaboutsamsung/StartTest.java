package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheNewestPosts() {
        MainActivity activity = startMain();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(20, list.getCount());
    }
}
