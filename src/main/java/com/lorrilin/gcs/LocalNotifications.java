/*
 * Schedules one-shot local notifications through AlarmManager and shows them when the alarm
 * broadcast reaches the nested AlarmReceiver. A single instance per process, bound to the first
 * activity passed in, numbers each notification and records its alarm's request code in the
 * private "alerts" preferences under alertid plus the number, which lets
 * DismissAllLocalNotifications rebuild and cancel pending alarms, even from a later process. The
 * receiver rebuilds the notification from the intent extras, opens the app's launcher activity on
 * tap, and hands any userInfo to NotificationCloseReceiver.handleNotificationContent.
 */
package com.lorrilin.gcs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class LocalNotifications {
    private static final String TAG = "AlarmHelper";
    /**
     * Created on the first GetInstance call and kept for the life of the process.
     */
    private static LocalNotifications inst;

    private final Activity activity;
    /**
     * Last id handed out; scheduling increments it before use, so a stored count of 2 makes the
     * next id 3 and its key alertid3.
     */
    private int localNotificationCount = 0;

    private LocalNotifications(Activity activity)
    {
        this.activity = activity;
        // go on after the alerts that an earlier process recorded, not over them
        localNotificationCount = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().size();
    }

    /**
     * Later calls return the existing instance and ignore the activity passed.
     */
    public static LocalNotifications GetInstance(Activity activity)
    {
        if(inst == null)
            inst = new LocalNotifications(activity);

        return inst;
    }

    /**
     * imageDescriptor and userInfo must be non-null because isEmpty is called on them; an empty
     * string leaves the extra out. inSeconds is a delay from now, multiplied by 1000 for the alarm
     * time.
     */
    public void ScheduleLocalNotification(String header, String body, String imageDescriptor, long inSeconds, String userInfo)
    {
        AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(activity, AlarmReceiver.class);

        i.putExtra("header", header);
        i.putExtra("body", body);
        // This id also becomes the notification id in AlarmReceiver, so a new notification with an
        // id already on screen replaces it.
        i.putExtra("id", ++localNotificationCount);

        if (!imageDescriptor.isEmpty())
            i.putExtra("imageDescriptor", imageDescriptor);


        if (!userInfo.isEmpty())
            i.putExtra("userInfo", userInfo);

        // Current time in milliseconds cut to its low 32 bits plus the id, so alarms scheduled at
        // different moments get distinct PendingIntents rather than updating one; a truncated time
        // of 1000 and id 3 give 1003.
        int requestCode = (int)System.currentTimeMillis() + localNotificationCount;
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // From API 23 the PendingIntent is marked immutable; newer Android versions reject
            // PendingIntents that carry no mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pi = PendingIntent.getBroadcast(activity, requestCode, i, flags);

        // RTC_WAKEUP fires at wall-clock time and wakes the device; set is not an exact alarm, so
        // delivery can be deferred.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (inSeconds*1000), pi);

        SharedPreferences.Editor editor = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).edit();
        // The request code is what DismissAllLocalNotifications needs to rebuild a matching
        // PendingIntent; commit writes synchronously before returning.
        editor.putInt("alertid" + localNotificationCount, requestCode);
        editor.commit();

        Log.d(TAG, "ScheduleLocalNotification input: " + header + ", " + body + ", " + "imageDescriptor=" + imageDescriptor + ", " + "inSeconds=" + inSeconds + ", " + "userInfo=" + userInfo);
    }

    /**
     * Clears every shown notification of the app, then cancels each recorded alarm and deletes its
     * key.
     */
    public void DismissAllLocalNotifications()
    {
        SharedPreferences prefs = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        // Carries no extras; PendingIntent matching ignores extras, so this intent plus a stored
        // request code identifies a scheduled alarm.
        Intent intent = new Intent(activity, AlarmReceiver.class);

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // alert keys may start at index 0 or 1, so include the last index
        for(int i = 0; i <= prefs.getAll().size(); i++)
        {
            // With three stored entries the loop checks alertid0 through alertid3; a missing key
            // yields -1 and is skipped.
            int id = prefs.getInt("alertid" + i, -1);

            if(id != -1)
            {
                // FLAG_CANCEL_CURRENT cancels the existing matching PendingIntent before returning
                // a new one; the alarm and this returned PendingIntent are then cancelled too.
                PendingIntent pi = PendingIntent.getBroadcast(
                        activity,
                        id,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

                alarmManager.cancel(pi);
                pi.cancel();

                editor.remove("alertid" + i);

                Log.d(TAG, "DismissAllLocalNotifications: Removed intent with id " + id);
            }
        }
        // The next scheduled notification therefore gets id 0 and key alertid0, which the loop
        // above also checks.
        localNotificationCount = -1;
        // All removals are written in one synchronous commit.
        editor.commit();
    }

    /**
     * Started by the alarm broadcast; it has to be declared as a receiver in the manifest for the
     * explicit intent to reach it.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "LocalNotifications.AlarmReceiver onReceive");
            // Any exception, such as a missing launch intent or a null meta-data bundle, is
            // printed and no notification is shown.
            try
            {
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                String packageName = context.getPackageName();
                PackageManager pm = context.getPackageManager();
                // The tap target is the app's launcher activity, loaded by class name, so no
                // activity class needs to be known here.
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                String className = launchIntent.getComponent().getClassName();
                Class<?> activityClass = context.getClassLoader().loadClass(className);
                Log.d(TAG, "LocalNotification activity resolved: " + activityClass.getName());
                Intent notifyIntent = new Intent(context, activityClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of that activity forward
                // instead of stacking a new one.
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }

                // Request code 0 with the same intent means all notifications share and update one
                // content PendingIntent.
                PendingIntent notifyPending = PendingIntent.getActivity(context, 0, notifyIntent, flags);

                // resolve the notification icon from the manifest meta-data
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // getInt returns 0 when the key is absent; a null metaData bundle throws into the
                // outer catch.
                int notification_icon_id = ai.metaData.getInt("com.lorrilin.gcs.notification_icon");
                Log.d(TAG, "LocalNotification icon resolved: " + notification_icon_id);

                // The channel id is unique per package; creating a channel that already exists on
                // every alarm does not change its importance.
                String channel_id = "gcs_local_notifications_channel_" + context.getApplicationInfo().packageName;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    String channelName = context.getApplicationInfo().packageName;
                    NotificationChannel channel = new NotificationChannel(channel_id, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                NotificationCompat.Builder notificationBuilder = null;
                Notification notification;
                Bitmap image = null;

                String imageDescriptor = intent.getStringExtra("imageDescriptor");
                if (imageDescriptor != null && imageDescriptor.length() > 0)
                {
                    // The descriptor is first taken as a drawable resource name and, if no bitmap
                    // results, as a file path.
                    int id = context.getResources().getIdentifier(imageDescriptor, "drawable", context.getPackageName());
                    image = BitmapFactory.decodeResource(context.getResources(), id, new BitmapFactory.Options());

                    if(image != null)
                        Log.d(TAG, "LocalNotification with image from resources: " + imageDescriptor);
                    else
                        Log.d(TAG, "LocalNotification image from resources is invalid: " + imageDescriptor);


                    if (image == null)
                    {
                        try
                        {
                            image = BitmapFactory.decodeFile(imageDescriptor, new BitmapFactory.Options());
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "LocalNotification image from local path error: " + imageDescriptor, e);
                        }

                        if(image != null)
                            Log.d(TAG, "LocalNotification with image from local path: " + imageDescriptor);
                        else
                            Log.d(TAG, "LocalNotification image from local path is invalid: " + imageDescriptor);
                    }
                }

                if(image != null)
                {
                    notificationBuilder = new NotificationCompat.Builder(context, channel_id)
                            .setAutoCancel(true)
                            .setContentTitle(intent.getCharSequenceExtra("header"))
                            .setContentText(intent.getCharSequenceExtra("body"))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(notification_icon_id)
                            .setContentIntent(notifyPending)
                            .setLargeIcon(image);
                    // bigLargeIcon(null) hides the large icon when the notification is expanded,
                    // so the picture appears once.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null));
                    notification = notificationBuilder.build();
                }
                else
                {
                    notificationBuilder = new NotificationCompat.Builder(context, channel_id)
                            .setAutoCancel(true)
                            .setContentTitle(intent.getCharSequenceExtra("header"))
                            .setContentText(intent.getCharSequenceExtra("body"))
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setSmallIcon(notification_icon_id)
                            .setContentIntent(notifyPending);
                    notification = notificationBuilder.build();
                }

                // Only notifications with userInfo are recorded, under action "local", since a
                // null message records nothing; this runs before notify, so the entry is stored
                // even if posting fails.
                NotificationCloseReceiver.handleNotificationContent(context, "local", intent.getStringExtra("userInfo"));

                try {
                    // Uses the id from scheduling, or 1 if the extra is missing; a
                    // SecurityException from posting is printed on its own.
                    notificationManager.notify(intent.getIntExtra("id", 1), notification);
                } catch(SecurityException e)
                {
                    e.printStackTrace();
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
