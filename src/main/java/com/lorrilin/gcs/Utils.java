package com.lorrilin.gcs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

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
        final Bundle bundle = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);

        if (activity == null || bundle == null)
            return;

        NotificationCloseReceiver.handleNotificationContent(activity, intent.getAction(),
                bundle.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE));

        // id of the notification to dismiss, if any
        final int id = bundle.getInt(NotificationService.INTENT_NOTIFICATION_ID, -1);
        if (id >= 0) {
            final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.cancel(id);
        }
    }
}
