package com.lorrilin.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {

    private Activity activity;
    private AlarmManager alarms;
    private NotificationManager manager;

    @Before
    public void startGame() throws Exception {
        // The game process starts with no instance; Robolectric keeps statics between tests.
        Field inst = LocalNotifications.class.getDeclaredField("inst");
        inst.setAccessible(true);
        inst.set(null, null);
        activity = Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup().get();
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification fire(ScheduledAlarm alarm) throws Exception {
        manager.cancelAll();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void scheduledAlarmsPostNotificationsAndDismissCancelsThem() throws Exception {
        LocalNotifications notifications = LocalNotifications.GetInstance(activity);
        long now = System.currentTimeMillis();
        notifications.ScheduleLocalNotification("Energy full", "Play now", "", 60, "energy");
        notifications.ScheduleLocalNotification("Daily gift", "Claim it", "", 120, "");

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(2, activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().size());
        assertTrue(Math.abs(scheduled.get(0).getTriggerAtMs() - now - 60000) < 5000);
        assertTrue(Math.abs(scheduled.get(1).getTriggerAtMs() - now - 120000) < 5000);

        Notification first = fire(scheduled.get(0));
        assertEquals("Energy full", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Play now", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()),
                first.getSmallIcon().getResId());
        assertEquals(UnityPlayerActivityExtension.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Daily gift", fire(scheduled.get(1)).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[{\"message\":\"energy\",\"action\":\"local\"}]", GameActivityTest.queued(activity));

        notifications.DismissAllLocalNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(0, activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().size());
        assertEquals(0, shadowOf(manager).size());

        notifications.ScheduleLocalNotification("Energy full", "Play now", "", 60, "energy");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        notifications.DismissAllLocalNotifications();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void pictureComesFromDrawableOrFile() throws Exception {
        assertEquals("android.app.Notification$BigPictureStyle", template("notification_icon"));
        assertEquals("android.app.Notification$BigPictureStyle", template("src/main/res/drawable/notification_icon.png"));
        assertNull(template("target/missing_picture"));
    }

    private String template(String imageDescriptor) throws Exception {
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification("Chest", "Open it", imageDescriptor, 1, "");
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        String template = fire(scheduled.get(scheduled.size() - 1)).extras.getString(Notification.EXTRA_TEMPLATE);
        LocalNotifications.GetInstance(activity).DismissAllLocalNotifications();
        return template;
    }
}
