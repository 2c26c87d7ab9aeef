/*
 * Home-screen widget provider that shows the last sync time, or a sync-running message, plus a
 * button that broadcasts a sync request to StartSyncReceiver. onReceive first records in a static
 * flag whether the incoming intent carries the sync-running extra, then lets AppWidgetProvider
 * route the broadcast; for update broadcasts that reaches onUpdate, which calls updateWidget for
 * each widget id.
 */
package nl.tornebex.healthsync;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.Format;

public class HealthSyncWidget extends AppWidgetProvider {

    /**
     * Shared by every instance and written only in onReceive; it lives as long as the process, so
     * after a restart it starts false.
     */
    private static boolean syncInProgress = false;

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {

        String last_time = context.getString(R.string.empty_string);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long last_synced_time = sp.getLong(context.getString(R.string.last_time_synced), 0L);
        // A stored time of 0, the default when no sync time has been saved, shows the sync-running
        // text instead of a time.
        if (last_synced_time > 0) {
            Format sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
            // Formats only the time of day, in the short style of the default locale, padded on
            // both sides with the empty_space string.
            last_time = context.getString(R.string.empty_space) + sdf.format(last_synced_time) + context.getString(R.string.empty_space);
        } else {
            last_time = context.getString(R.string.widget_sync_is_running);
        }

        // Construct the RemoteViews object
        @SuppressLint("RemoteViewLayout") RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.health_sync_widget);
        // The running flag takes precedence over the stored time.
        if (syncInProgress) {
            views.setTextViewText(R.id.widget_time_text, context.getString(R.string.widget_sync_is_running));
        } else {
            views.setTextViewText(R.id.widget_time_text, last_time);
        }

        Intent buttonIntent = new Intent();
        buttonIntent.setAction("nl.tornebex.healthsync.trigger_sync_process");
        // send explicit broadcast
        buttonIntent.setClassName(StartSyncReceiver.class.getPackage().getName(), StartSyncReceiver.class.getName());

        // Request code 0 and an equal intent on every call make all widgets share one
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes it and FLAG_IMMUTABLE stops its holder from
        // changing it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.button_sync_now_widget, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of the extra is tested, not its value; any broadcast without it, plain
        // widget updates included, clears the flag.
        if (intent.hasExtra(context.getString(R.string.sync_service_is_running_widget_message))) {
            syncInProgress = true;
        } else {
            syncInProgress = false;
        }
        // The flag is set before this call so that updateWidget, reached through onUpdate, sees
        // the new state.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }
}
