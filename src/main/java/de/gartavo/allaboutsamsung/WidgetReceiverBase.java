/*
 * Fills the home-screen widget with one row per feed item and runs the breaking-news check that
 * scheduleUpdate puts on a repeating alarm. onReceive splits incoming broadcasts: the check action
 * starts NotifyBreakingTask when pushUpdates allows it, and every other broadcast goes to
 * AppWidgetProvider, which calls onUpdate. onUpdate fetches the feed on its own thread and hands
 * the built views to the main thread.
 */
package de.gartavo.allaboutsamsung;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.cbruegg.tech2.R;
import de.gartavo.allaboutsamsung.async.NotifyBreakingTask;
import de.gartavo.allaboutsamsung.rss.RSSItem;
import de.gartavo.allaboutsamsung.util.Utils;

/**
 * A home-screen widget that lists the newest posts' titles; a tap opens that post. It also takes
 * the repeating breaking-news check that scheduleUpdate sets up.
 */
public class WidgetReceiverBase extends AppWidgetProvider {
    public static final String ACTION_CHECK_BREAKING = "de.gartavo.allaboutsamsung.CHECK_BREAKING";
    /**
     * FLAG_UPDATE_CURRENT lets a new intent replace the extras of a matching PendingIntent;
     * FLAG_IMMUTABLE keeps receivers from altering it.
     */
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static void scheduleUpdate(final Context context) {
        // The alarm always targets WidgetReceiver, which inherits onReceive from here. Calling
        // again with the same intent and request code 0 replaces the earlier alarm instead of
        // adding a second one.
        final Intent check = new Intent(context, WidgetReceiver.class);
        check.setAction(ACTION_CHECK_BREAKING);
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, check, FLAGS);
        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device. The first check comes about fifteen
        // minutes later, then roughly every half hour.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_HALF_HOUR, pending);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (ACTION_CHECK_BREAKING.equals(intent.getAction())) {
            // A check scheduled before Notifications was turned off posts nothing.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pushUpdates", true)) {
                // pushUpdates counts as on when it has never been set.
                new NotifyBreakingTask(context).execute();
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager manager, final int[] ids) {
        // The feed is fetched off the main thread, because Android rejects network access there.
        new Thread(new Runnable() {
            public void run() {
                try {
                    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                    // Clears earlier rows so that each update starts from an empty list.
                    views.removeAllViews(R.id.widget_list);
                    for (final RSSItem item : Utils.getRssFeed(
                            "http://newsportal.example/?api=news&offset=0&items=5").getTitleList()) {
                        final RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_row);
                        row.setTextViewText(R.id.widget_title, item.toString());
                        final Intent open = new Intent(context, MainActivity.class);
                        open.putExtra("de.gartavo.allaboutsamsung.GUID", item.getGuid());
                        row.setOnClickPendingIntent(R.id.widget_title,
                                PendingIntent.getActivity(context, item.getGuid().hashCode(), open, FLAGS));
                        views.addView(R.id.widget_list, row);
                    }
                    // Updates are applied one after another on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            manager.updateAppWidget(ids, views);
                        }
                    });
                } catch (final Exception e) {
                    // On any failure the widget keeps what it showed before.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
