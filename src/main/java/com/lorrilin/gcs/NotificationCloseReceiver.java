/*
 * Receives broadcasts about notifications and records their messages as JSON in shared
 * preferences. Two intent shapes arrive: one with a notification bundle, whose message is stored
 * with the intent's action, whose notification is dismissed by id, and which may schedule a snooze
 * alarm; and one with a bundle extra, which that alarm sends back here after the delay so the data
 * goes to NotificationService on a background thread. LocalNotifications.AlarmReceiver also calls
 * handleNotificationContent directly, so both paths append to one list.
 */
package com.lorrilin.gcs;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationCloseReceiver extends BroadcastReceiver {

    // constant to store shared preferences
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    /**
     * Its value is a JSON array of objects with message and action fields, only appended to here.
     */
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";


    /**
     * Appends one object holding message and action to the stored array, so an empty array plus
     * message m and action local becomes an array with that one object; a null action or message
     * records nothing.
     */
    public static void handleNotificationContent(Context context, String action, String message) {
        if (action == null || message == null)
            return;

        // get shared preferences
        final SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // read array of notifications
        final String json = sp.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
        JSONArray jArray = null;

        try {
            // Unparseable stored text is replaced by an empty array, dropping its earlier entries.
            jArray = new JSONArray(json);
        } catch(Exception e) {
            // create new
            jArray = new JSONArray();
        }

        try {
            JSONObject jObject = new JSONObject();
            jObject.put("message", message);
            jObject.put("action", action);
            jArray.put(jObject);

            // store updated array
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PREFERENCES_NOTIFICATION_KEY, jArray.toString());
            // apply writes in the background, so this returns before the data reaches disk.
            edit.apply();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This bundle marks the notification-action shape; without it the intent is checked for
        // the snooze shape below.
        final Bundle bundle = intent.getBundleExtra("notification");

        if (bundle != null) {
            // get message data
            handleNotificationContent(context, intent.getAction(), bundle.getString("message"));

            // id of the notification to dismiss, if any
            final int id = bundle.getInt("id", -1);
            // A missing id gives -1, so nothing is dismissed; ids of 0 and above are cancelled.
            if (id >= 0) {
                final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    // dismiss it
                    manager.cancel(id);
                }
            }

            // A missing snooze value gives 0, which snooze treats as no snooze.
            snooze(context, bundle, bundle.getLong("snooze", 0));
        } else if (intent.getBundleExtra("bundle") != null) {
            // the alarm of a snoozed notification
            final Bundle data = intent.getBundleExtra("bundle");
            // goAsync keeps the broadcast alive while the thread runs; finish in the finally block
            // releases it even when handling throws.
            final PendingResult result = goAsync();

            // post notification in other thread (not on main thread)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationService.onMessageReceived(data, context);
                    } catch(Exception e) {
                        e.printStackTrace();
                    } finally {
                        result.finish();
                    }
                }
            }).start();
        }
    }

    /**
     * If the notification wants to be snoozed
     * @param context
     * @param nestedBundle
     * @param millis
     */
    private void snooze(final Context context, final Bundle nestedBundle, final long millis) {
        // Zero or negative delays schedule nothing.
        if (millis <= 0)
            return;

        // Only this inner bundle is carried by the alarm, arriving in onReceive's second branch.
        final Bundle bundle = nestedBundle.getBundle("bundle");

        if (bundle != null) {
            // an alarm hands the data back to this receiver after the given delay in milliseconds,
            // even when this process has ended by then
            final Intent intent = new Intent(context, NotificationCloseReceiver.class);
            intent.putExtra("bundle", bundle);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;

            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The notification id is the request code, so snoozing the same id again replaces the
            // earlier alarm, since AlarmManager cancels a prior alarm for a matching
            // PendingIntent; a missing id gives 0.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis,
                    PendingIntent.getBroadcast(context, nestedBundle.getInt("id"), intent, flags));
        }
    }

}
