/*
 * Shows the category list that LoadCategoriesTask fills and handles taps in one of two modes
 * chosen by the hideConfig extra. In hideConfig mode a tap toggles the slug in hiddenSlugs and
 * writes the list back, comma-joined, to the hiddenslugs preference. Otherwise the tap points the
 * main screen's news list at the category through the static catSlug, tag and NewsList offset
 * fields, starts LoadNewsListTask, moves the pager and closes. That second mode needs
 * MainActivity.instance and MainActivity.pager to be set already.
 */
package de.gartavo.allaboutsamsung;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockActivity;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.CategoryAdapter;
import de.gartavo.allaboutsamsung.async.LoadCategoriesTask;
import de.gartavo.allaboutsamsung.async.LoadNewsListTask;
import de.gartavo.allaboutsamsung.fragments.NewsList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The category list. A tap shows that category in the news list; in hideConfig mode, started from
 * the settings, a tap adds or removes the category's slug in the hiddenslugs preference.
 */
public class CategoryActivity extends SherlockActivity {
    /**
     * A category tap sets catSlug to its slug and clears tag.
     */
    public static String catSlug = null;
    public static String tag = null;
    public static ProgressBar proCat;
    /**
     * Created in onCreate on the main thread; proCat and handler stay null until an instance has
     * been created.
     */
    public static Handler handler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories);
        proCat = (ProgressBar) findViewById(R.id.proCat);
        handler = new Handler();
        final boolean hideConfig = getIntent().getBooleanExtra("hideConfig", false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final List<String> hiddenSlugs = new ArrayList<String>();
        final String stored = prefs.getString("hiddenslugs", "");
        // "".split(",") would give one empty entry, so an unset preference has to stay an empty
        // list; a stored "news,tests" gives [news, tests].
        if (!stored.equals("")) {
            hiddenSlugs.addAll(Arrays.asList(stored.split(",")));
        }
        final ListView catList = (ListView) findViewById(R.id.CatList);
        catList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                final String slug = ((CategoryAdapter) parent.getAdapter()).getSlug(position);
                if (hideConfig) {
                    // An empty slug is never stored, so no empty entry gets joined into the
                    // preference.
                    if (slug.equals("")) {
                        return;
                    }
                    // remove returns false when the slug was absent, which makes this a toggle:
                    // [news] tapped on tests becomes [news, tests] and is saved as "news,tests"; a
                    // tap on news then leaves [tests].
                    if (!hiddenSlugs.remove(slug)) {
                        hiddenSlugs.add(slug);
                    }
                    prefs.edit().putString("hiddenslugs", TextUtils.join(",", hiddenSlugs)).commit();
                    ((CategoryAdapter) parent.getAdapter()).notifyDataSetChanged();
                } else {
                    final NewsList newsList = (NewsList) TabManager
                            .findFragmentByPosition(MainActivity.instance, 1);
                    // An empty slug reloads the news list instead of loading one category.
                    if (slug.equals("")) {
                        newsList.reload();
                    } else {
                        catSlug = slug;
                        tag = null;
                        // The offset and first article are reset so that the category loads from
                        // its start.
                        NewsList.articleOffset = 0;
                        NewsList.firstArticle = null;
                        new LoadNewsListTask(MainActivity.instance, slug, LoadNewsListTask.LOAD_CATEGORY)
                                .execute();
                    }
                    MainActivity.pager.setCurrentItem(TabManager.getID(MainActivity.instance, 1));
                    finish();
                }
            }
        });
        // Hands over the same list object that the click listener changes.
        new LoadCategoriesTask(this, hideConfig, hiddenSlugs).execute();
    }
}
