package de.gartavo.allaboutsamsung.async;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import de.gartavo.allaboutsamsung.MainActivity;

/**
 * Handlers that apply changes from worker threads on the UI thread.
 */
public class Handlers {

	/** Hands the Intent in the message's obj to the action bar's share item. */
	public static class ShareHandler extends Handler {
		private MainActivity activity;

		public ShareHandler(MainActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.setShareIntent((Intent) msg.obj);
		}
	}

	/** what 1 shows the action bar's progress, 0 hides it. */
	public static class ProgressBarHandler extends Handler {
		private SherlockFragmentActivity activity;

		public ProgressBarHandler(SherlockFragmentActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.setSupportProgressBarIndeterminateVisibility(msg.what == 1);
		}
	}

	/** Shows the live item in place of the settings item. */
	public static class LiveHandler extends Handler {
		private MenuItem liveButton, configButton;

		public LiveHandler(MenuItem liveButton, MenuItem configButton) {
			super(Looper.getMainLooper());
			this.liveButton = liveButton;
			this.configButton = configButton;
		}

		@Override
		public void handleMessage(Message msg) {
			liveButton.setVisible(true);
			configButton.setVisible(false);
		}
	}

	/** Shows the giveaway key item. */
	public static class GiveawayButtonHandler extends Handler {
		private MenuItem keyButton;

		public GiveawayButtonHandler(MenuItem keyButton) {
			super(Looper.getMainLooper());
			this.keyButton = keyButton;
		}

		@Override
		public void handleMessage(Message msg) {
			keyButton.setVisible(true);
		}
	}
}
