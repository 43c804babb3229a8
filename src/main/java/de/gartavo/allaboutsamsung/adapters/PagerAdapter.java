/*
 * Serves a fixed list of fragments to a view pager and takes tab titles from one of two static
 * arrays. Because that title state is static, a switch made through the static setters affects
 * every adapter instance.
 */
package de.gartavo.allaboutsamsung.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    static final String[] defaultTitles = {"YouTube", "Hirek", "Cikknézet", "Hozzászólások"};
    public static final String[] alternateTitlesHard = {"YouTube", "Cikknézet", "Hozzászólások"};
    static String[] alternateTitles = null;
    private List<Fragment> fragments;
    static boolean useDefaultTitles = true;

    public PagerAdapter(FragmentManager fragmentManager, List<Fragment> frags) {
        super(fragmentManager);

        this.fragments = frags;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (useDefaultTitles) {
            // Positions past the end of the default titles get an empty title; example: the fifth
            // page gets "".
            return position + 1 <= defaultTitles.length ? defaultTitles[position] : "";
        } else {
            return position + 1 <= defaultTitles.length ? alternateTitles[position] : "";
        }
    }

    /**
     * Must be called with an array before alternate titles are read, because alternateTitles
     * starts as null.
     */
    public static void setPageTitles(String[] alternateTitlesFresh) {
        useDefaultTitles = false;
        alternateTitles = alternateTitlesFresh;
    }

    public static void setDefaultTitles() {
        useDefaultTitles = true;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
