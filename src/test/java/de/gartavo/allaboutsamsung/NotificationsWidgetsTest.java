/*
 * Tests the background check for breaking posts and the two home-screen widgets. The alarm set by
 * WidgetReceiverBase.scheduleUpdate is fired through the shadow AlarmManager, and
 * NotifyBreakingTask is also run directly with execute().get(). Notified guids are kept in the
 * "NotifiedIDs" preferences under IDlist, which ids reads. The widget test creates both widget
 * kinds and reads their views from ShadowAppWidgetManager.
 */
package de.gartavo.allaboutsamsung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.async.NotifyBreakingTask;
import de.gartavo.allaboutsamsung.fragments.NewsList;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsWidgetsTest extends AppTestBase {

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String ids() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NotifiedIDs", 0).getString("IDlist", "");
    }

    @Test
    public void theScheduledCheckNotifiesANewBreakingPostOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WidgetReceiverBase.scheduleUpdate(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm starts the check. One notification for post 1048 appears, and its
        // content intent opens MainActivity with the GUID extra.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Breaking news", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Galaxy S30 gets a big update", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1048", open.getStringExtra("de.gartavo.allaboutsamsung.GUID"));

        // A second run posts nothing new because 1048 has already been notified.
        new NotifyBreakingTask(context).execute().get();
        assertEquals(1, shadowOf(notifications()).size());
    }

    @Test
    public void theScheduledCheckPostsNothingWhileNotificationsAreOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No scheduleUpdate call here: the alarm fired below is the one that exists after
        // MainActivity starts.
        startMain();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pushUpdates", false).commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The serial executor runs tasks in order, so waiting on this empty task ensures any task
        // the alarm queued there has finished before zero is asserted.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        assertEquals(0, shadowOf(notifications()).size());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pushUpdates", true).commit();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        waitFor(() -> shadowOf(notifications()).size() == 1);
    }

    @Test
    public void postsOlderThanTwelveHoursDoNotNotifyAndAllCategoriesUseTheOtherTitle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A single post in breaking-news with 13 in its second column gives no notification, as
        // the test name says.
        serve("posts.tsv", "1\t13\told-news\tbreaking-news\tandroid\tOld news\tOld.\n");
        new NotifyBreakingTask(context).execute().get();
        assertEquals(0, shadowOf(notifications()).size());

        System.clearProperty("standin.data");
        // With pushUpdatesFor set to all and the shipped data, both 1048 and 1047 notify. IDlist
        // records them in that order, each followed by a semicolon, and the second gets the other
        // title.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pushUpdatesFor", "all").commit();
        new NotifyBreakingTask(context).execute().get();
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals("1048;1047;", ids());
        assertEquals("New article", shadowOf(notifications()).getAllNotifications().get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bothWidgetsShowTheNewestTitlesOpenThePostAndFollowTheList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int[] ids = new int[2];
        for (int kind = 0; kind < 2; kind++) {
            // Kind 0 is WidgetReceiver and kind 1 is StackWidgetProvider, both on R.layout.widget.
            // Each must show 5 rows, newest first, and a click on the first row opens post 1048.
            int id = widgets.createWidget(kind == 0 ? WidgetReceiver.class : StackWidgetProvider.class, R.layout.widget);
            ids[kind] = id;
            waitFor(() -> ((ViewGroup) widgets.getViewFor(id)).getChildCount() == 5);
            TextView newest = (TextView) ((ViewGroup) widgets.getViewFor(id)).getChildAt(0);
            assertEquals("Galaxy S30 gets a big update", newest.getText().toString());
            newest.performClick();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("1048", open.getStringExtra("de.gartavo.allaboutsamsung.GUID"));
        }

        serve("posts.tsv", "7\t1\tfresh\tapps\tandroid\tA fresh post\tFresh.\n");
        // After a single new post is served, updateWidgets refreshes both widgets so each one's
        // first row shows it.
        NewsList.updateWidgets(context);
        for (int id : ids) {
            waitFor(() -> ((TextView) ((ViewGroup) widgets.getViewFor(id)).getChildAt(0)).getText().toString().equals("A fresh post"));
        }
    }
}
