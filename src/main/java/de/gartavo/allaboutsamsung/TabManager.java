package de.gartavo.allaboutsamsung;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.PagerAdapter;

/**
 * Maps the phone page numbers (0 YouTube, 1 news list, 2 article, 3 comments) to pager positions.
 * On a tablet the news list stands beside the pager, so the article is position 1 and the
 * comments position 2; the list page itself maps to the article.
 */
public class TabManager {

    public static int getID(final Activity activity, final int page) {
        if (MainActivity.isTablet(activity) && (page > 1)) {
            return page - 1;
        }
        return page;
    }

    public static Fragment findFragmentByPosition(final FragmentActivity activity,
            final int page) {
        if ((page == 1) && MainActivity.isTablet(activity)) {
            return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        final PagerAdapter adapter = (PagerAdapter) MainActivity.pager.getAdapter();
        return adapter.getItem(getID(activity, page));
    }
}
