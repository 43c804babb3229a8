package de.gartavo.allaboutsamsung.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.MainActivity;

/**
 * Turns a downward drag made while the list is at its top into a width-based progress bar and pull
 * notices. It always returns false, so the list still gets every touch and scrolls normally.
 */
public class PullListener implements View.OnTouchListener {

    private ListView listView;
    private ProgressBar progressBar;

	private OnPercentageChangeListener listener;
    private int mTouchSlop;
    private float mLastMotionY;
    private float mInitialMotionY;
    private boolean mIsBeingDragged;
    private boolean mIsHandlingTouchEvent;
    private boolean mIsRefreshing;
    private final float mRefreshScrollDistance = 0.004f;
    float lastLength = 0;
    
   
    public PullListener(Context c, ListView lv, ProgressBar pb,OnPercentageChangeListener listener) {
    	this.listView = lv;
    	this.progressBar = pb;
    	this.listener = listener;
        mTouchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
    }
    public PullListener(Context c, ListView lv, ProgressBar pb) {
    	this(c,lv,pb, null);
	}
    
    /**
     * Indicates whether the given {@link ListView} is currently
     * scrolled all the way to the top or not.
     * 
     * @return a boolean indicating whether the ListView is scrolled to
     *         the absolute top or not.
     */
    private static boolean isScrolledToTop(ListView lv) {
        // An empty list counts as scrolled to the top. Otherwise the first row must be visible and
        // not pushed partly above the list's top edge.
        final int count = lv.getCount();
        if (count == 0) {
            return true;
        }
        if (lv.getFirstVisiblePosition() != 0) {
            return false;
        }
        View firstVisibleChild = lv.getChildAt(0);
        return firstVisibleChild != null && firstVisibleChild.getTop() >= 0;
    }

    /**
     * Sets the progress accortding to the given percentage.
     * 
     * @param percentage
     *            The percentage (from 0.0 to 100.0)
     */
    private void setProgress(double percentage) {
    	// Clamps to 0..100 so neither the listener nor the bar width ever sees a value out of
    	// range.
    	if (percentage > 100) {
    		percentage = 100;
    	} else if (percentage < 0) {
    		percentage = 0;
    	}
    	
    	if (listener != null) listener.onPercentageChange(this, percentage);

        int width = listView.getWidth();
        ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
        // Math.round gives a long, so the product cannot overflow int. For example, 50% of a 720
        // px wide list gives 360 px.
        lp.width = (int) ((Math.round(percentage) * width) / 100);
        progressBar.setLayoutParams(lp);
    }

    
    /**
     * Call this to reset all manual swipe detection code and flags
     */
    public void resetTouch() {
        // onPullEnded runs only if a drag had actually started, so the notice is stopped once and
        // not for plain taps.
        if (mIsBeingDragged) {
            mIsBeingDragged = false;
            onPullEnded();
        }

        mIsHandlingTouchEvent = false;
        mLastMotionY = 0;
        mInitialMotionY = 0;
        setProgress(0);
    }
    /**
     * Called when the user has started a pull gesture.
     */
    public void onPullStarted() {
    	MainActivity.startActionBarNotify(MainActivity.instance.getString(R.string.pullToRefresh));
    }
    
    /**
     * Called when the user has moved his finger while having started a pull
     * gesture. The progress should be updated in this method.
     * 
     * @param length
     *            The current y position of the touch.
     */
    public void onPull(float length) {
        // For example, a list 1000 px high needs 4 px per percent, so a 400 px drag fills the bar.
        float pxScrollForRefresh = listView.getHeight() * mRefreshScrollDistance;
        length = length - mInitialMotionY;
        // A move back up of more than the touch slop ends the pull and resets lastLength to 0; a
        // smaller one, within what onTouch tolerates, only lowers the progress.
        if (length < lastLength - mTouchSlop) {
        	onPullEnded();
        } 
        else {
        	setProgress(length / pxScrollForRefresh);
        }
        lastLength = length;
    }

    /**
     * Called when the user has released his finger during a pull gesture. The
     * progress should be reset to 0.0 here.
     */
    public void onPullEnded() {
    	lastLength = 0;
    	setProgress(0);
    	MainActivity.stopActionBarNotify();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // No state changes while the list is scrolled down, so a gesture that leaves the top is
        // not reset here.
        if (isScrolledToTop(listView)) {
        	if (e.getAction() == MotionEvent.ACTION_DOWN && e.getEdgeFlags() != 0) {
                // Edge touches only reset the progress.
            	setProgress(0);
            } else {

                switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!mIsRefreshing && isScrolledToTop(listView)) {
                        mIsHandlingTouchEvent = true;
                        mInitialMotionY = e.getY();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!mIsRefreshing && mIsHandlingTouchEvent) {
                        final float y = e.getY();
                        float yDx;

                        // A drag begins only after the finger moves more than the touch slop below
                        // where it went down.
                        if (!mIsBeingDragged && y - mInitialMotionY > mTouchSlop) {
                            mIsBeingDragged = true;
                            onPullStarted();
                        }

                        if (mIsBeingDragged) {
                                yDx = y - mLastMotionY;

                                // Moving up by more than the slop from the lowest point reached
                                // cancels the gesture. mLastMotionY only advances downward.
                                if (yDx >= -mTouchSlop) {
                                    onPull(y);
                                    if (yDx > 0) mLastMotionY = y;
                                    
                                } else {
                                	resetTouch();
                                }
                            
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                	resetTouch();
                    break;
                }
            }

        }
        return false;
    }

    public static interface OnPercentageChangeListener {
        public void onPercentageChange(PullListener pullListener,
                double percentage);
    }
}
