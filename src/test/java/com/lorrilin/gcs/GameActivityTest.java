package com.lorrilin.gcs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    static Bundle push(String message, String action) {
        Bundle data = new Bundle();
        data.putString("title", "Reward");
        data.putString("body", "Your chest is ready");
        data.putString("message", message);
        data.putString("action", action);
        data.putString("btns", "[{\"id\":\"open_shop\",\"title\":\"Shop\"}]");
        return data;
    }

    static String queued(Context context) {
        return context.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE).getString("NOTIFICATIONS", "[]");
    }

    private Notification postedNotification() {
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void notificationContentOpensTheGameAndIsQueued() throws Exception {
        NotificationService.onMessageReceived(push("chest-1", "claim"), context);
        Intent content = shadowOf(postedNotification().contentIntent).getSavedIntent();

        Robolectric.buildActivity(UnityPlayerActivityExtension.class, content).setup();

        JSONArray queue = new JSONArray(queued(context));
        assertEquals(1, queue.length());
        assertEquals("chest-1", queue.getJSONObject(0).getString("message"));
        assertEquals("claim", queue.getJSONObject(0).getString("action"));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void buttonOnRunningActivityArrivesThroughOnNewIntent() throws Exception {
        ActivityController<UnityPlayerActivityExtension> controller =
                Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
        assertEquals("[]", queued(context));

        NotificationService.onMessageReceived(push("shop-2", "claim"), context);
        Intent button = shadowOf(postedNotification().actions[0].actionIntent).getSavedIntent();
        controller.newIntent(button);

        JSONArray queue = new JSONArray(queued(context));
        assertEquals(1, queue.length());
        assertEquals("shop-2", queue.getJSONObject(0).getString("message"));
        assertEquals("open_shop", queue.getJSONObject(0).getString("action"));
        assertEquals(0, shadowOf(manager).size());
    }
}
