package com.lorrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.lorrilin.gamelabspurchasinglib.JavaMessageHandler;
import com.lorrilin.gcs.LocalNotifications;
import com.lorrilin.gcs.NotificationService;
import com.lorrilin.gcs.UnityPlayerActivityExtension;
import com.lorrilin.systemmemory.SystemMemoryJava;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/** Does the host's part, as Android and the game's scripts would, and prints what comes back. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup().get();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        System.out.println("free memory: " + SystemMemoryJava.GetFreeMemory() + " bytes");

        Bundle data = new Bundle();
        data.putString("title", "Raid");
        data.putString("body", "The boss is back");
        data.putString("message", "raid-7");
        data.putString("btns", "[{\"id\":\"open_shop\",\"title\":\"Shop\"},{\"id\":\"snooze\",\"title\":\"Later\",\"delay\":60000}]");
        NotificationService.onMessageReceived(data, activity);
        print("push", shadowOf(manager).getAllNotifications().get(0));

        manager.cancelAll();
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification("Energy full", "Play now", "", 60, "energy");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        print("local", shadowOf(manager).getAllNotifications().get(0));

        Class<?> purchasingClass = Class.forName("com.lorrilin.gamelabspurchasinglib.Purchasing");
        Constructor<?> constructor = purchasingClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object purchasing = constructor.newInstance();
        JavaMessageHandler handler = new JavaMessageHandler() {
            public void OnMessage(String tag, String p1) {
                System.out.println("purchasing: " + tag + " " + p1);
            }

            public void OnMessage(String tag, String p1, String p2) {
                System.out.println("purchasing: " + tag + " " + p1 + " " + p2);
            }

            public void OnMessage(String tag, String p1, String p2, String p3) {
                System.out.println("purchasing: " + tag + " " + p1 + " " + p2 + " " + p3);
            }
        };
        purchasingClass.getMethod("Init", String[].class, JavaMessageHandler.class)
                .invoke(purchasing, new String[] {"coins_100", "no_ads"}, handler);
        purchasingClass.getMethod("Buy", int.class).invoke(purchasing, 1);
    }

    private static void print(String kind, Notification notification) {
        StringBuilder actions = new StringBuilder();
        for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
            actions.append(i == 0 ? "" : ", ").append(notification.actions[i].title);
        }
        System.out.println(kind + " notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + actions + "]");
    }
}
