package com.lorrilin.gcs;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands the intents that open the game's activity on to the game: a notification's content or
 * button intent queues {message, action} and dismisses that notification.
 */
public class Utils {

    private static Activity activity;

    public static void OnCreate(Activity activity) {
        Utils.activity = activity;
        OnNewIntent(activity.getIntent());
    }

    public static void OnDestroy() {
        activity = null;
    }

    public static void OnNewIntent(Intent intent) {
        // the same work as the close receiver: an intent without the notification bundle changes nothing
        if (activity != null)
            new NotificationCloseReceiver().onReceive(activity, intent);
    }
}
