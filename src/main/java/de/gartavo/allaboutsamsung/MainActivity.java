/*
 * Runs the app's main screen. It builds a ViewPager of video, news list, article and comment
 * pages, and on wide screens moves the news list into a side pane. It keeps the action bar's seven
 * menu items in step with the selected page and sends incoming links and notification extras to
 * the matching loaders. onCreate must run initialisePaging before it sets the static instance and
 * actionBar fields, and onCreateOptionsMenu must run before any code touches the menu items,
 * because the static action-bar helpers and the page listener read that shared state. Tablet mode
 * is decided on each call from the "useTabletUi" preference and the screen size in dp, and a
 * change of size can restart the activity.
 */
package de.gartavo.allaboutsamsung;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.viewpagerindicator.TitlePageIndicator;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.adapters.PagerAdapter;
import de.gartavo.allaboutsamsung.async.Callbacks;
import de.gartavo.allaboutsamsung.async.Handlers;
import de.gartavo.allaboutsamsung.async.LoadAd;
import de.gartavo.allaboutsamsung.async.LoadArticleTask;
import de.gartavo.allaboutsamsung.async.LoadNewsListTask;
import de.gartavo.allaboutsamsung.cache.CacheManager;
import de.gartavo.allaboutsamsung.fragments.ArticleViewer;
import de.gartavo.allaboutsamsung.fragments.CommentsView;
import de.gartavo.allaboutsamsung.fragments.NewsList;
import de.gartavo.allaboutsamsung.fragments.YouTubeTab;
import de.gartavo.allaboutsamsung.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

/**
 * Main activity, and also the article viewer's back-button listener through backButtonAW. Much of
 * its state is static so that fragments and tasks can reach it without a reference. Each onCreate
 * that gets past initialisePaging overwrites that state.
 */
public class MainActivity extends SherlockFragmentActivity implements
        ArticleViewer.backButtonListenerAW {
    /**
     * Result codes read in onActivityResult. 0 is also the value of Activity.RESULT_CANCELED,
     * which a started activity returns when it finishes without setting a result, so that case is
     * handled here as a close request.
     */
    public static final int RESULT_CLOSE_ALL = 0;
    public static final int RESULT_RELOAD = 1;
    public static final int RESULT_RELOADALL = 2;
    /**
     * 255 lies outside the other codes, so onActivityResult only passes the result on to the
     * superclass.
     */
    public static final int RESULT_NOTHING = 255;
    /**
     * Assigned in initialisePaging, so it is null until paging has been set up. Static helpers and
     * other classes read it.
     */
    public static ViewPager pager;
    
    public static ActionBar actionBar;
    public static MainActivity instance;
    
    /**
     * Set in onCreateOptionsMenu and null until then. For that reason the page listener checks
     * shareButton and refreshButton before using them.
     */
    private static MenuItem shareButton, refreshButton, configButton,
            searchButton, keyButton, legalButton, liveButton;
    /**
     * Widths in dp of the tablet news list pane and pager pane, computed in initialisePaging from
     * the screen width.
     */
    private static float shouldListW, shouldPagerW;
    static Handler giveawayButtonHandler;
    /**
     * Menu visibilities saved by hideMenu and restored by stopActionBarNotify, indexed share,
     * refresh, config, key, live, search, legal.
     */
    private static boolean[] visibilities;
    public static GoogleAnalyticsTracker tracker;
    /**
     * Counts GUID loads done by handleIntent's background thread. Once it is non-zero, later
     * intents load the most recent post instead of a GUID.
     */
    private static int counter = 0;
    public static String curQuery = "";
    /**
     * Created in onCreate only after paging succeeds, so it is null before that.
     */
    public static Handler progressMan = null;
    /**
     * The last tag or category list task started by handleUri or handleIntent. Each new matching
     * link replaces it.
     */
    public static LoadNewsListTask netRssTask = null;
    public static Activity nonSearchMainAct = null;
    /**
     * Set in onCreate from the application's debuggable flag.
     */
    public static boolean isDebuggable = false;
    /**
     * Stays false until LoadAd's callback reports a state, which is then stored here.
     */
    public static boolean shouldShowAds = false;
    private PagerAdapter mPagerAdapter;
    private Handler live;
    /**
     * Minimum width in dp of the tablet news list pane.
     */
    private final int minWidthNews = 300;
    /**
     * Taken from the share menu item in onCreateOptionsMenu. setShareIntent ignores calls made
     * before then.
     */
    public ShareActionProvider mShareActionProvider = null;
    public Handlers.ShareHandler mShareHandler;
    
    /**
     * Replaces the action bar's home icon, title and menu items with a centered text view showing
     * text. It needs instance and actionBar from onCreate and all seven menu items from
     * onCreateOptionsMenu, because hideMenu reads each item. Calls should alternate with
     * stopActionBarNotify: a second start in a row saves the already-hidden state, and stop would
     * then restore every item as hidden.
     */
    public static void startActionBarNotify(String text) {
        Log.d("actionbar", "starting notification");
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // Saves the visibilities before hiding, so stopActionBarNotify can restore the exact
        // earlier state rather than a fixed default.
        visibilities = hideMenu();
        LayoutInflater inflater = (LayoutInflater) instance
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.center_text,
                null);
        final TextView textView = (TextView) view
                .findViewById(R.id.actionBarText);
        textView.setText(text);
        // Fills the bar and centers the view, whereas setActionBarTitle aligns its view to the
        // left.
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    
    /**
     * Undoes startActionBarNotify: the home icon returns, the saved menu state is restored if
     * there is one, and a left-aligned "Tech2" custom view replaces the centered text. The
     * standard title stays disabled because the title is shown through the custom view.
     */
    public static void stopActionBarNotify() {
        Log.d("actionbar", "stopping notification");
        actionBar.setDisplayShowHomeEnabled(true);
        // visibilities is null until a notification has been started. A stop without a start
        // therefore only resets the home icon and title.
        if (visibilities != null && visibilities.length > 0) {
            showMenu(visibilities);
        }
        setActionBarTitle(actionBar, "Tech2");
    }
    
    /**
     * Inflates a new center_text view on every call and installs it as the bar's custom view,
     * replacing any earlier one. It uses the static instance for the inflater, so it can only run
     * after onCreate has set instance.
     */
    public static void setActionBarTitle(ActionBar actionBar, String title) {
        LayoutInflater inflater = (LayoutInflater) instance
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.center_text,
                null);
        final TextView textView = (TextView) view
                .findViewById(R.id.actionBarText);
        textView.setText(title);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                ActionBar.LayoutParams.FILL_PARENT, Gravity.LEFT);
        actionBar.setCustomView(view, params);
        actionBar.setDisplayShowCustomEnabled(true);
    }
    
    /**
     * Records each item's current visibility in a new seven-slot array, then hides the item. The
     * index order must match showMenu exactly, so adding a menu item means growing the array and
     * updating both methods.
     */
    private static boolean[] hideMenu() {
        final boolean[] visibilities = new boolean[7];
        visibilities[0] = shareButton.isVisible();
        shareButton.setVisible(false); // 0
        visibilities[1] = refreshButton.isVisible();
        refreshButton.setVisible(false); // 1
        visibilities[2] = configButton.isVisible();
        configButton.setVisible(false); // 2
        visibilities[3] = keyButton.isVisible();
        keyButton.setVisible(false); // 3
        visibilities[4] = liveButton.isVisible();
        liveButton.setVisible(false); // 4
        visibilities[5] = searchButton.isVisible();
        searchButton.setVisible(false); // 5
        visibilities[6] = legalButton.isVisible();
        legalButton.setVisible(false);
        return visibilities;
    }
    
    /**
     * Restores visibilities saved by hideMenu. The array needs at least seven entries, or this
     * throws.
     */
    private static void showMenu(boolean[] visibilities) {
        shareButton.setVisible(visibilities[0]);
        refreshButton.setVisible(visibilities[1]);
        configButton.setVisible(visibilities[2]);
        keyButton.setVisible(visibilities[3]);
        liveButton.setVisible(visibilities[4]);
        searchButton.setVisible(visibilities[5]);
        legalButton.setVisible(visibilities[6]);
    }
    
    /**
     * Inflates the menu, stores each item in the static fields, and creates the share provider and
     * the handlers that later change item visibility. On phones the share item starts hidden, and
     * the page listener shows it again for pages 2 and 3. A background thread then checks the
     * giveaway window.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_activity, menu);
        shareButton = menu.findItem(R.id.ShareButton);
        // isTablet is called with the static instance here, so this relies on onCreate having
        // assigned it before the menu is built.
        if (!isTablet(instance)) {
            shareButton.setVisible(false);
        }
        mShareActionProvider = (ShareActionProvider) shareButton
                .getActionProvider();
        mShareHandler = new Handlers.ShareHandler(this);
        refreshButton = menu.findItem(R.id.RefreshButton);
        configButton = menu.findItem(R.id.ConfigButton);
        keyButton = menu.findItem(R.id.KeyButton);
        liveButton = menu.findItem(R.id.LiveButton);
        searchButton = menu.findItem(R.id.SearchButton);
        legalButton = menu.findItem(R.id.legal_notice);
        legalButton.setVisible(true);
        // The live handler gets both the live item and the config item, and it only acts when the
        // background test below posts a message to it.
        live = new Handlers.LiveHandler(liveButton, configButton);
        Runnable liveTest = new Runnable() {
            
            public void run() {
                if (hasLive()) {
                    live.sendMessage(live.obtainMessage());
                }
            }
        };
        new Thread(liveTest).start();
        giveawayButtonHandler = new Handlers.GiveawayButtonHandler(keyButton);
        // Runs on its own thread. The handler built around keyButton receives an empty message
        // only while the giveaway window is open.
        checkForGiveaway(this, giveawayButtonHandler);
        return true;
    }
    
    /**
     * Returns true for the items handled here. Other items go to the superclass, which decides the
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.legal_notice:
                final Intent StartLegalNotice = new Intent(this,
                        LegalNoticeActivity.class);
                StartLegalNotice.putExtra("justClose", true);
                startActivity(StartLegalNotice);
                handled = true;
                break;
            // Refresh depends on the page layout. Phones have video, news list, article and
            // comments at positions 0 to 3. Tablets have three pager pages, with comments at
            // position 2.
            case R.id.RefreshButton:
                final int tab = pager.getCurrentItem();
                ArticleViewer aw;
                NewsList newsList;
                if (!isTablet(this)) {
                    switch (tab) {
                        case 0:
                            try {
                                YouTubeTab.refresh();
                                break;
                            } catch (final ClassCastException e) {
                                e.printStackTrace();
                            }
                            // on failure, reload the news list instead
                        case 1:
                            newsList = ((NewsList) TabManager
                                    .findFragmentByPosition(this, 1));
                            newsList.reload();
                            // Clears the cache after the news list reload has been started.
                            CacheManager.clearCache();
                            break;
                        case 2:
                            aw = ((ArticleViewer) TabManager
                                    .findFragmentByPosition(this, 2));
                            // An article page without an original URL is not reloaded at all. When
                            // the URL contains "data:", the reload goes through the news list's
                            // reloadArticle(true) rather than the WebView.
                            if (aw.viewer.getOriginalUrl() != null) {
                                if (aw.viewer.getOriginalUrl().contains("data:")) {
                                    ((NewsList) TabManager
                                            .findFragmentByPosition(this, 1))
                                            .reloadArticle(true);
                                } else {
                                    aw.viewer.reload();
                                }
                            }
                            break;
                        case 3:
                            // Comments are reloaded through CommentsView's static viewer, not
                            // through a fragment lookup.
                            CommentsView.viewer.reload();
                            break;
                    }
                } else {
                    switch (tab) {
                        case 0:
                            try {
                                YouTubeTab.refresh();
                                break;
                            } catch (final ClassCastException e) {
                                e.printStackTrace();
                            }
                            // on failure, reload the news list instead
                        case 1:
                            newsList = ((NewsList) TabManager
                                    .findFragmentByPosition(this, 1));
                            newsList.reload();
                            CacheManager.clearCache();
                            break;
                        case 2:
                            // On tablets the comments page is at position 2.
                            CommentsView.viewer.reload();
                            break;
                    }
                }
                handled = true;
                break;
            case R.id.ConfigButton:
                final Intent StartConfigActivity = new Intent(this,
                        ConfigActivity.class);
                // Request code 0. onActivityResult reads only the result code, so the config
                // screen's code decides whether nothing happens, the news list reloads, or the
                // activity closes.
                startActivityForResult(StartConfigActivity, 0);
                handled = true;
                break;
            case R.id.KeyButton:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.yourGiveawayCode));
                // If Utils.getGiveawayCode throws a NullPointerException, the dialog shows an
                // error message in place of the code, so the dialog opens in both cases.
                try {
                    final String code = Utils.getGiveawayCode(this);
                    builder.setMessage(getString(R.string.yourCode) + code);
                } catch (final NullPointerException e) {
                    builder.setMessage(getString(R.string.errorWhileGeneratingCode));
                }
                builder.setNeutralButton("Okay!", null);
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                handled = true;
                break;
            case R.id.LiveButton:
                final Intent StartLiveActivity = new Intent(this, LiveView.class);
                startActivity(StartLiveActivity);
                handled = true;
                break;
            case R.id.CatButton:
                final Intent StartCatActivity = new Intent(this,
                        CategoryActivity.class);
                startActivity(StartCatActivity);
                handled = true;
                break;
            case R.id.SearchButton:
                onSearchRequested();
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Back steps through the pages toward the news list before it leaves the activity. The
     * branches differ because phones have four pages and tablets three. A ClassCastException from
     * any fragment lookup is caught and ignored, and back then does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            // Looked up before the page is known, because the article page is needed both on phone
            // page 2 and on tablet page 1.
            final ArticleViewer aFragment = (ArticleViewer) TabManager
                    .findFragmentByPosition(this, 2);
            final int currentItem = pager.getCurrentItem();
            Log.d("YT", "Current item is " + String.valueOf(currentItem));
            // The single bars are non-short-circuit ORs and bind tighter than &&, so the test
            // reads: the page is 0 to 3 and the device is not a tablet. Every term is evaluated.
            if ((currentItem == 0) | (currentItem == 1) | (currentItem == 2)
                    | (currentItem == 3) && !isTablet(this)) {
                if (currentItem == 0) {
                    final YouTubeTab YTfrag = (YouTubeTab) TabManager
                            .findFragmentByPosition(this, 0);
                    // The video tab handles back first. When it returns false, the pager moves to
                    // page 1.
                    final boolean handled = YTfrag.onBackPressed(this);
                    if (!handled) {
                        pager.setCurrentItem(1);
                    }
                } else if (currentItem == 1) {
                    super.onBackPressed();
                } else if (currentItem == 2) {
                    if (aFragment.viewer.canGoBack()
                            && aFragment.viewer.getUrl().contains("http://")
                            && !aFragment.viewer.getUrl().contains("data:")) {
                        backButtonAW();
                    } else {
                        pager.setCurrentItem(TabManager.getID(this, 1));
                    }
                } else if (currentItem == 3) {
                    if (CommentsView.viewer.canGoBack()) {
                        CommentsView.viewer.goBack();
                    } else {
                        pager.setCurrentItem(2);
                    }
                }
            } else if (isTablet(this)) {
                if (currentItem == 0) {
                    final YouTubeTab YTfrag = (YouTubeTab) TabManager
                            .findFragmentByPosition(this, 0);
                    final boolean handled = YTfrag.onBackPressed(this);
                    if (!handled) {
                        pager.setCurrentItem(1);
                    }
                } else if (currentItem == 1) {
                    if (aFragment.viewer.canGoBack()
                            && aFragment.viewer.getUrl().contains("http://")
                            && !aFragment.viewer.getUrl().contains("data:")) {
                        backButtonAW();
                    } else {
                        super.onBackPressed();
                    }
                } else if (currentItem == 2) {
                    if (CommentsView.viewer.canGoBack()) {
                        CommentsView.viewer.goBack();
                    } else {
                        pager.setCurrentItem(1);
                    }
                } else if (currentItem != 3) {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } catch (final ClassCastException e) {
        }
    }
    
    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Switches on the result code alone, so the same handling applies to every request code,
        // including the legal notice started on first run.
        switch (resultCode) {
            case RESULT_CLOSE_ALL:
                try {
                    // Passing RESULT_CLOSE_ALL on means whoever started this activity also
                    // receives it, so the close carries up the chain.
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                } catch (final ClassCastException cce) {
                    cce.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                } catch (final NullPointerException npe) {
                    npe.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                }
                break;
            case RESULT_RELOAD:
                try {
                    // If the news list cannot be found or cast, the activity closes with
                    // RESULT_CLOSE_ALL instead of reloading, and break skips the second reload.
                    final NewsList newsList = ((NewsList) TabManager
                            .findFragmentByPosition(this, 1));
                    newsList.reload();
                } catch (final ClassCastException cce) {
                    cce.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                    break;
                } catch (final NullPointerException npe) {
                    npe.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                    break;
                }
                // falls through and reloads again
            case RESULT_RELOADALL:
                try {
                    final NewsList newsList = ((NewsList) TabManager
                            .findFragmentByPosition(this, 1));
                    newsList.reload();
                } catch (final ClassCastException cce) {
                    cce.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                } catch (final NullPointerException npe) {
                    npe.printStackTrace();
                    setResult(RESULT_CLOSE_ALL);
                    finish();
                }
                break;
            case RESULT_NOTHING:
                break;
        }
        // The result is always passed to the superclass after the local handling, even after
        // finish has been called.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * tracker is assigned only when onCreate gets past initialisePaging. A destroy after a failed
     * start meets a null tracker, and the exception is ignored.
     */
    @Override
    public void onDestroy() {
        try {
            tracker.stopSession();
        } catch (final NullPointerException npe) {
        }
        super.onDestroy();
    }
    
    /**
     * The thread checks log each violation they detect. The VM checks for leaked SQLite and
     * closeable objects log the leak and then kill the process, and they apply to the whole
     * process, not just this activity.
     */
    @SuppressLint("NewApi")
    public static void activateStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
        .penaltyLog().penaltyDeath().build());
    }
    
    /**
     * The progress window feature is requested before super.onCreate and before the content view,
     * because Android rejects feature requests once content is set. The layout must exist before
     * initialisePaging looks up the pager and the panes.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("AAS", "onCreate called");
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.viewpager_layout);
        // A new main screen lists from the first page, whatever an earlier screen scrolled to.
        NewsList.articleOffset = 0;
        // check if the app is debuggable, which means it is a test build
        isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (isDebuggable) {
            new AlertDialog.Builder(this).setMessage("NUR F\u00dcR DEN TESTGEBRAUCH.")
            .setTitle("PRE-RELEASE")
            .setPositiveButton("Okay", null).create().show();
        }
        LoadAd.shouldShowAds(this, new Callbacks.StateListener() {
            public void onResult(boolean state) {
                shouldShowAds = state;
            }
        });
        // instance and actionBar are assigned only after paging succeeds; the static helpers and
        // the menu code depend on both being set.
        if (initialisePaging()) {
            instance = this;
            actionBar = getSupportActionBar();
            // Without a connection, a dialog that cannot be cancelled offers only a close button,
            // which finishes the activity. Setup below still continues while the dialog is shown.
            if (!isOnline(this)) {
                final AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(getString(R.string.noConnection));
                alert.setCancelable(false);
                alert.setNeutralButton(getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                finish();
                            }
                        });
                alert.create().show();
            }
            progressMan = new Handlers.ProgressBarHandler(this);
            final SharedPreferences settings = getSharedPreferences(
                    "PREFERENCE", Context.MODE_PRIVATE);
            // "firstrun" defaults to true, so the legal notice starts for as long as false is not
            // stored under that key. This method only reads the key.
            final boolean firstrun = settings.getBoolean("firstrun", true);
            if (firstrun) {
                final Intent StartLegalNotice = new Intent(this,
                        LegalNoticeActivity.class);
                startActivityForResult(StartLegalNotice, 0);
            }
            // Runs after instance is set, because a GUID intent later looks up the news list
            // through instance.
            handleIntent(this, getIntent());
            // Starts an analytics session, tags it as the Android app, records a view of the root
            // path and dispatches. onDestroy stops the session.
            tracker = GoogleAnalyticsTracker.getInstance();
            tracker.startNewSession("", this);
            tracker.setCustomVar(1, "MobileApp", "Android");
            tracker.trackPageView("/");
            tracker.dispatch();
            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // When the preference is missing, widget updates are scheduled. Only a stored false
            // skips them.
            final boolean pushUpdates = preferences.getBoolean("pushUpdates",
                    true);
            if (pushUpdates) {
                WidgetReceiverBase.scheduleUpdate(this);
            }
        } else {
            finish();
        }
    }
    
    /**
     * Builds the pager pages and, on tablets, the side news list and the pane widths. Phones get
     * four pages: video, news list, article and comments. Tablets get three, because the news list
     * is placed in R.id.fragment instead. Returns false only when the tablet list container or its
     * layout params are missing, and onCreate then finishes.
     */
    private boolean initialisePaging() {
        final List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(this, YouTubeTab.class.getName()));
        if (!isTablet(this)) {
            fragments.add(Fragment.instantiate(this, NewsList.class.getName()));
        }
        fragments.add(Fragment
                .instantiate(this, ArticleViewer.class.getName()));
        fragments.add(Fragment.instantiate(this, CommentsView.class.getName()));
        this.mPagerAdapter = new PagerAdapter(
                super.getSupportFragmentManager(), fragments);
        pager = (ViewPager) super.findViewById(android.R.attr.theme);
        pager.setAdapter(this.mPagerAdapter);
        // A limit of 5 is at least the page count on either layout, so the pager keeps every page
        // created instead of destroying distant ones.
        pager.setOffscreenPageLimit(5);
        final TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.title);
        titleIndicator.setViewPager(pager);
        titleIndicator
        .setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageScrolled(final int position,
                    final float positionOffset,
                    final int positionOffsetPixels) {
            }
            
            // Sets the share, refresh and search items for the selected page. On phones, share
            // shows only on the article (2) and comments (3) pages, and refresh is hidden on the
            // article page. On tablets, refresh always shows and share shows on every page except
            // video. Search asks for room on every page except the article page in landscape,
            // where its mode is left unchanged.
            public void onPageSelected(final int position) {
                final int orientation = getResources().getConfiguration().orientation;
                // The menu null checks come first and short-circuit, so isTablet(instance) is not
                // evaluated before the menu exists, for example on a page change during
                // initialisePaging.
                if ((shareButton != null) && (refreshButton != null)
                        && !isTablet(instance)) {
                    switch (position) {
                        case 0:
                            refreshButton.setVisible(true);
                            shareButton.setVisible(false);
                            searchButton
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            break;
                        case 1:
                            refreshButton.setVisible(true);
                            shareButton.setVisible(false);
                            searchButton
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            break;
                        case 2:
                            shareButton.setVisible(true);
                            refreshButton.setVisible(false);
                            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                searchButton
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            }
                            break;
                        case 3:
                            refreshButton.setVisible(true);
                            shareButton.setVisible(true);
                            searchButton
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            break;
                    }
                } else if ((shareButton != null) && (refreshButton != null)
                        && isTablet(instance)) {
                    refreshButton.setVisible(true);
                    switch (position) {
                        case 0:
                            shareButton.setVisible(false);
                            searchButton
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            break;
                        case 1:
                            shareButton.setVisible(true);
                            searchButton
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            break;
                        case 2:
                            shareButton.setVisible(true);
                            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                                searchButton
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            }
                            break;
                    }
                }
            }
        });
        // Starts on the page that TabManager maps position 1 to.
        pager.setCurrentItem(TabManager.getID(this, 1));
        if (isTablet(this)) {
            // Tablet layout: hard-coded alternate titles for the three pages, the news list
            // fragment committed into the side container, then pane widths fitted to the screen.
            PagerAdapter.setPageTitles(PagerAdapter.alternateTitlesHard);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            final NewsList newsList = new NewsList();
            fragmentTransaction.add(R.id.fragment, newsList);
            fragmentTransaction.commit();
            final Display display = getWindowManager().getDefaultDisplay();
            final DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            final float density = getResources().getDisplayMetrics().density;
            // The width is split into 32 parts: the list gets 10 and the pager gets 22, minus 1
            // dp. For 960 dp that gives 300 dp and 659 dp.
            final float dpWidth = outMetrics.widthPixels / density;
            shouldListW = ((dpWidth / 32) * 10);
            shouldPagerW = (((dpWidth / 32) * 22) - 1);
            final View list = findViewById(R.id.fragment);
            // This local pager is the pagerLayout view and hides the static ViewPager field inside
            // this block.
            final View pager = findViewById(R.id.pagerLayout);
            if ((list == null) || (list.getLayoutParams() == null)) {
                // Without the side container or its params the panes cannot be sized. Returning
                // false makes onCreate finish the activity.
                return false;
            }
            // Keeps the ratio split only when the list is currently narrower than its share and
            // the share is at least 300 dp. Otherwise the list is pinned to 300 dp, and the pager
            // gets the rest minus 1 dp. For 800 dp the share is 250 dp, so the list becomes 300 dp
            // and the pager 499 dp. isTablet needs 640 dp, whose share is 200 dp, so every screen
            // narrower than 960 dp takes the pinned branch.
            if ((Utils.convertPixelsToDp(list.getLayoutParams().width, this) < shouldListW)
                    && (shouldListW >= minWidthNews)) {
                final int listWidth = (int) Utils
                        .convertDpToPixel(shouldListW, this);
                final int pagerWidth = (int) Utils.convertDpToPixel(
                        shouldPagerW, this);
                RelativeLayout.LayoutParams listLayoutParams;
                RelativeLayout.LayoutParams pagerLayoutParams;
                listLayoutParams = (RelativeLayout.LayoutParams) list
                        .getLayoutParams();
                // The pager container's params must also be RelativeLayout params, or the cast
                // throws.
                pagerLayoutParams = (RelativeLayout.LayoutParams) pager
                        .getLayoutParams();
                listLayoutParams.width = listWidth;
                pagerLayoutParams.width = pagerWidth;
                list.setLayoutParams(listLayoutParams);
                pager.setLayoutParams(pagerLayoutParams);
                list.invalidate();
                pager.invalidate();
            } else {
                shouldListW = minWidthNews;
                shouldPagerW = ((dpWidth) - minWidthNews - 1);
                final int listWidth = (int) Utils
                        .convertDpToPixel(shouldListW, this);
                final int pagerWidth = (int) Utils.convertDpToPixel(
                        shouldPagerW, this);
                RelativeLayout.LayoutParams listLayoutParams;
                RelativeLayout.LayoutParams pagerLayoutParams;
                listLayoutParams = (RelativeLayout.LayoutParams) list
                        .getLayoutParams();
                pagerLayoutParams = (RelativeLayout.LayoutParams) pager
                        .getLayoutParams();
                listLayoutParams.width = listWidth;
                pagerLayoutParams.width = pagerWidth;
                list.setLayoutParams(listLayoutParams);
                pager.setLayoutParams(pagerLayoutParams);
                list.invalidate();
                pager.invalidate();
            }
            // Logs the list width that now applies, converted back to dp, next to its target.
            Log.d("LS",
                    "List width is "
                            + String.valueOf(Utils.convertPixelsToDp(
                                    list.getLayoutParams().width, this))
                                    + " dp, should be " + String.valueOf(shouldListW)
                                    + " dp");
        } else {
            // Phones use the default page titles.
            PagerAdapter.setDefaultTitles();
        }
        return true;
    }
    
    /**
     * Rotation on the video page switches its player's fullscreen mode: landscape with a visible
     * player enters fullscreen, and leaving landscape while fullscreen closes it. Otherwise, when
     * neither the height nor the width reaches the tablet threshold, landscape only reveals
     * configButton. If either one does, the activity starts a fresh copy of itself and finishes,
     * so the whole layout is built again for the new size.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        final int orientation = newConfig.orientation;
        if ((pager.getCurrentItem() == 0) && YouTubeTab.isPlayerVisible()
                && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            YouTubeTab.enterFullscreen();
        } else if ((pager.getCurrentItem() == 0) && YouTubeTab.isFullscreen
                && YouTubeTab.isPlayerVisible()
                && (orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            YouTubeTab.closeFullscreen();
        } else if (!showedTabletUI(this) && !isTablet(this)) {
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE)
                    && (configButton != null)) {
                configButton.setVisible(true);
            }
        } else {
            final Intent activityRestart = new Intent(this, MainActivity.class);
            // The restart intent carries an empty bundle, so handleIntent in the new copy finds no
            // URI and no GUID and loads the most recent post.
            final Bundle extras = new Bundle();
            activityRestart.putExtras(extras);
            startActivity(activityRestart);
            finish();
        }
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Called through the listener interface and from onBackPressed. It steps back in the WebView
     * of the article fragment at position 2.
     */
    public void backButtonAW() {
        final ArticleViewer fragment = (ArticleViewer) TabManager
                .findFragmentByPosition(this, 2);
        fragment.viewer.goBack();
    }
    
    /**
     * True when the active network is connected or connecting. With no active network the info is
     * null and the result is false.
     */
    public static boolean isOnline(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null) && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Tablet mode needs the "useTabletUi" preference, which defaults to true, and a screen width
     * of at least 640 dp. For example, 1280 px at density 2.0 is 640 dp, which qualifies, while at
     * density 2.5 it is 512 dp, which does not. The width is read again on each call, so rotation
     * can change the answer.
     */
    public static boolean isTablet(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final boolean useTabletUi = prefs.getBoolean("useTabletUi", true);
        final Display display = activity.getWindowManager()
                .getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float density = activity.getResources().getDisplayMetrics().density;
        final float dpWidth = outMetrics.widthPixels / density;
        return (dpWidth >= 640) && useTabletUi;
    }
    
    /**
     * The same test as isTablet, applied to the screen height instead of the width.
     */
    public static boolean showedTabletUI(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(activity);
        final boolean useTabletUi = prefs.getBoolean("useTabletUi", true);
        final Display display = activity.getWindowManager()
                .getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        final float density = activity.getResources().getDisplayMetrics().density;
        final float dpHeight = outMetrics.heightPixels / density;
        return (dpHeight >= 640) && useTabletUi;
    }
    
    /**
     * Sends a link to one loader, checked in this order: live host, tag path, category path, a
     * YouTube link with "v=", and otherwise an article. mUri needs a non-null host and path,
     * because both are dereferenced before any check.
     */
    public static void handleUri(final Uri mUri,
            final FragmentActivity mFragmentActivity) {
        if (mUri != null) {
            if (mUri.getHost().contains("live.newsportal.example")) {
                final Intent StartLiveActivity = new Intent(mFragmentActivity,
                        LiveView.class);
                mFragmentActivity.startActivity(StartLiveActivity);
            } else if (mUri.getPath().contains("tag/")) {
                final String tagName = mUri.getPath();
                // The slug runs from just after "tag/" to the end, minus one trailing slash. For
                // example, "/tag/galaxy/" gives indices 5 to 11, which is "galaxy". The method
                // sets CategoryActivity.tag and clears catSlug before starting the tag list task.
                final int indexTag = tagName.indexOf("tag/") + 4;
                int indexLastChar;
                if (tagName.endsWith("/")) {
                    indexLastChar = tagName.length() - 1;
                } else {
                    indexLastChar = tagName.length();
                }
                final String TAG = tagName.substring(indexTag, indexLastChar);
                CategoryActivity.tag = TAG;
                CategoryActivity.catSlug = null;
                netRssTask = new LoadNewsListTask(mFragmentActivity, TAG, LoadNewsListTask.LOAD_TAG);
                netRssTask.execute();
            } else if (mUri.getPath().contains("category/")) {
                final String catName = mUri.getPath();
                // The same extraction with the 9-character "category/". For example,
                // "/category/news" gives indices 10 to 14, which is "news". This sets catSlug and
                // clears tag.
                final int indexTag = catName.indexOf("category/") + 9;
                int indexLastChar;
                if (catName.endsWith("/")) {
                    indexLastChar = catName.length() - 1;
                } else {
                    indexLastChar = catName.length();
                }
                final String CAT = catName.substring(indexTag, indexLastChar);
                CategoryActivity.catSlug = CAT;
                CategoryActivity.tag = null;
                netRssTask = new LoadNewsListTask(mFragmentActivity, CAT, LoadNewsListTask.LOAD_CATEGORY);
                netRssTask.execute();
            } else if (mUri.getHost().contains("youtube.com")
                    && mUri.toString().contains("v=")) {
                // Takes at most 11 characters after "v=".
                final int firstCharOfId = mUri.toString().indexOf("v=") + 2;
                // For ".../watch?v=abcdefghijk&t=5" the ID starts just past "v=" and ends 11
                // characters later. A shorter tail is cut at the end of the string. The player is
                // launched with the static instance, not with the activity passed in.
                final String VIDEO_ID = mUri.toString().substring(firstCharOfId,
                        Math.min(firstCharOfId + 11, mUri.toString().length()));
                Log.d("yTEmbeds", VIDEO_ID);
                Utils.launchYouTubePlayer(VIDEO_ID, instance);
            } else {
                String str = null;
                try {
                    str = new URL("http://" + mUri.getHost()
                            + mUri.getEncodedPath()).toString();
                } catch (final MalformedURLException e) {
                    e.printStackTrace();
                }
                new LoadArticleTask(mFragmentActivity, false, null, str, false)
                .execute();
            }
        }
    }
    
    /**
     * The same routing as handleUri, but with null checks, an extra rule that loads the full URI
     * as an article when the path contains "/20", and no YouTube rule. A matched URI returns
     * early, and anything else falls through to the GUID extra.
     */
    private static void handleIntent(final FragmentActivity mFragmentActivity,
            final Intent mIntent) {
        final Uri mUri = mIntent.getData();
        if (mUri != null) {
            Log.d("URL", "Got URL " + mUri.toString());
            if ((mUri.getHost() != null)
                    && mUri.getHost().contains("live.newsportal.example")) {
                final Intent StartLiveActivity = new Intent(mFragmentActivity,
                        LiveView.class);
                mFragmentActivity.startActivity(StartLiveActivity);
                return;
            } else if ((mUri.getPath() != null)
                    && mUri.getPath().contains("tag/")) {
                final String tagName = mUri.getPath();
                final int indexTag = tagName.indexOf("tag/") + 4;
                int indexLastChar;
                if (tagName.endsWith("/")) {
                    indexLastChar = tagName.length() - 1;
                } else {
                    indexLastChar = tagName.length();
                }
                final String TAG = tagName.substring(indexTag, indexLastChar);
                CategoryActivity.tag = TAG;
                CategoryActivity.catSlug = null;
                netRssTask = new LoadNewsListTask(mFragmentActivity, TAG, LoadNewsListTask.LOAD_TAG);
                netRssTask.execute();
                return;
            } else if ((mUri.getPath() != null)
                    && mUri.getPath().contains("category/")) {
                final String catName = mUri.getPath();
                final int indexTag = catName.indexOf("category/") + 9;
                int indexLastChar;
                if (catName.endsWith("/")) {
                    indexLastChar = catName.length() - 1;
                } else {
                    indexLastChar = catName.length();
                }
                final String CAT = catName.substring(indexTag, indexLastChar);
                CategoryActivity.catSlug = CAT;
                CategoryActivity.tag = null;
                netRssTask = new LoadNewsListTask(mFragmentActivity, CAT, LoadNewsListTask.LOAD_CATEGORY);
                netRssTask.execute();
                return;
            } else if ((mUri.getPath() != null)
                    && mUri.getPath().contains("/20")) {
                Log.d("URL", "Loading!");
                new LoadArticleTask(mFragmentActivity, true, null,
                        mUri.toString(), false).execute();
                return;
            }
        }
        // Loads the most recent post when there is no GUID extra in either form, or when counter
        // shows that a GUID load has already happened. So only the first GUID intent in the
        // process opens its article.
        if ((mIntent.getStringExtra("de.gartavo.allaboutsamsung.GUID") == null)
                && ((mIntent.getExtras() == null) || !mIntent.getExtras()
                        .containsKey("de.gartavo.allaboutsamsung.GUID"))
                        || (counter != 0)) {
            Log.d("GUID", "Got no GUID");
            loadMostRecentPost(mFragmentActivity);
        } else {
            String GUID;
            // getStringExtra and getExtras().getString read the same key. The second read matters
            // only when the first returned null. A non-string value still gives null there, which
            // falls back to the newest post.
            if (mIntent.getStringExtra("de.gartavo.allaboutsamsung.GUID") != null) {
                GUID = mIntent
                        .getStringExtra("de.gartavo.allaboutsamsung.GUID");
            } else {
                GUID = mIntent.getExtras().getString(
                        "de.gartavo.allaboutsamsung.GUID");
            }
            if (GUID == null) {
                loadMostRecentPost(mFragmentActivity);
            } else {
                final String finGuid = GUID;
                Log.d("GUID", "Got GUID: " + GUID);
                // Waits one second on a background thread, then fetches the news list at position
                // 1 through instance, asks it to load the GUID, and increments counter.
                final Runnable waitForLoad = new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (final InterruptedException e) {
                            e.printStackTrace();
                        }
                        final NewsList newsList = ((NewsList) TabManager
                                .findFragmentByPosition(instance, 1));
                        newsList.loadGUID(finGuid, true);
                        counter++;
                    }
                };
                new Thread(waitForLoad).start();
            }
        }
    }
    
    /**
     * Loads the site's front page through the article task. AsyncTask.execute returns the task
     * itself, so the cast hands the running task to the caller.
     */
    public static LoadArticleTask loadMostRecentPost(
            final FragmentActivity mFragmentActivity) {
        return (LoadArticleTask) new LoadArticleTask(mFragmentActivity, false,
                null, "http://newsportal.example/", false).execute();
    }
    
    /**
     * Links that arrive while the activity is already running go through the same handleIntent.
     * getIntent is not updated here, so it still returns the intent that created the activity.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        Log.d("GUID", "Got new intent");
        handleIntent(this, intent);
        super.onNewIntent(intent);
    }
    
    private static boolean hasLive() {
        return false;
    }
    
    /**
     * Expects a string of at least 31 characters from Utils.fetchGiveawayTime, with two
     * 10-character dates at offsets 6 and 21. A null or shorter answer does nothing. The whole
     * check runs on a new background thread.
     */
    private static void checkForGiveaway(final Context context,
            final Handler buttonHandler) {
        final Runnable checkForGiveaway = new Runnable() {
            public void run() {
                String range = null;
                try {
                    range = Utils.fetchGiveawayTime(instance);
                } catch (final NullPointerException e) {
                }
                if ((range != null) && (range.length() >= 31)) {
                    final String startDateStr = range.substring(6, 16);
                    final String endDateStr = range.substring(21, 31);
                    Date startDate;
                    Date endDate;
                    try {
                        startDate = Utils.parseString(startDateStr);
                        endDate = Utils.parseString(endDateStr);
                    } catch (final NumberFormatException e) {
                        startDate = new GregorianCalendar(300, 10, 10)
                        .getTime();
                        endDate = new GregorianCalendar(301, 10, 10).getTime();
                    }
                    final Date today = new Date();
                    // Inside the window, the handler built around keyButton receives an empty
                    // message. Outside it, the stored "finalCode" is overwritten.
                    if (Utils.isWithinRange(today, startDate, endDate)) {
                        buttonHandler
                        .sendMessage(buttonHandler.obtainMessage());
                    }
                    if (today.after(endDate) || today.before(startDate)) {
                        final SharedPreferences settings = context
                                .getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = settings.edit();
                        editor.putString("finalCode", "0");
                        // commit writes synchronously, and here it runs on the background thread
                        // rather than the main thread.
                        editor.commit();
                    }
                }
            }
        };
        new Thread(checkForGiveaway).start();
    }
    
    /**
     * Passes the share intent to the action provider. Before onCreateOptionsMenu has created the
     * provider, the intent is dropped.
     */
    public void setShareIntent(final Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }
}
