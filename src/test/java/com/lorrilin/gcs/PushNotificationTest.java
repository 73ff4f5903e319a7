package com.lorrilin.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String BIG_TEXT = "android.app.Notification$BigTextStyle";
    private static final String BIG_PICTURE = "android.app.Notification$BigPictureStyle";

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    private Notification post(Bundle data) {
        manager.cancelAll();
        NotificationService.onMessageReceived(data, context);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Bundle data(String body) {
        Bundle data = new Bundle();
        data.putString("title", "Raid");
        data.putString("body", body);
        data.putString("message", "raid-7");
        return data;
    }

    @Test
    public void postsNotificationWithItsIntentsAndButtons() {
        Bundle data = data("The boss is back");
        data.putString("action", "raid");
        data.putString("btns", "[{\"id\":\"https://example.com/news\",\"title\":\"News\"},{\"id\":\"open_shop\",\"title\":\"Shop\"},"
                + "{\"title\":\"Close\"},{\"id\":\"snooze\",\"title\":\"Later\",\"delay\":60000}]");
        Notification notification = post(data);

        assertEquals("gcs_notifications", notification.getChannelId());
        assertEquals("Raid", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()),
                notification.getSmallIcon().getResId());

        ShadowPendingIntent content = shadowOf(notification.contentIntent);
        assertTrue(content.isActivityIntent());
        assertEquals(UnityPlayerActivityExtension.class.getName(), content.getSavedIntent().getComponent().getClassName());
        assertEquals("raid", content.getSavedIntent().getAction());
        assertEquals("raid-7", content.getSavedIntent().getBundleExtra("notification").getString("message"));
        assertBroadcast(notification.deleteIntent, "close");

        Intent url = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.com/news", url.getDataString());
        Intent shop = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(UnityPlayerActivityExtension.class.getName(), shop.getComponent().getClassName());
        assertEquals("open_shop", shop.getAction());
        assertBroadcast(notification.actions[2].actionIntent, "close");
        Bundle snooze = assertBroadcast(notification.actions[3].actionIntent, "snooze").getBundleExtra("notification");
        assertEquals(60000, snooze.getLong("snooze"));
        assertEquals("The boss is back", snooze.getBundle("bundle").getString("body"));
    }

    private Intent assertBroadcast(PendingIntent pendingIntent, String action) {
        assertTrue(shadowOf(pendingIntent).isBroadcastIntent());
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(NotificationCloseReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        return intent;
    }

    @Test
    public void dismissalAndSnoozeAreQueuedAndSnoozeRepostsAfterItsDelay() throws Exception {
        Bundle data = data("Come back");
        data.putString("btns", "[{\"id\":\"snooze\",\"title\":\"Later\",\"delay\":5000}]");
        Notification notification = post(data);

        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());

        notification = post(data);
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());

        JSONArray queue = new JSONArray(GameActivityTest.queued(context));
        assertEquals("[{\"message\":\"raid-7\",\"action\":\"close\"},{\"message\":\"raid-7\",\"action\":\"snooze\"}]", queue.toString());

        ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 5000) < 1000);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && shadowOf(manager).size() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Raid", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void olderNotificationKeepsItsOwnContentButtonAndDismissal() throws Exception {
        manager.cancelAll();
        Bundle older = data("First");
        older.putString("btns", "[{\"title\":\"Close\"}]");
        NotificationService.onMessageReceived(older, context);
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // one id per second
        Bundle newer = data("Second");
        newer.putString("message", "raid-8");
        newer.putString("btns", older.getString("btns"));
        NotificationService.onMessageReceived(newer, context);
        assertEquals(2, shadowOf(manager).size());
        Notification first = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "First".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())).findFirst().get();

        assertEquals("raid-7", shadowOf(first.contentIntent).getSavedIntent().getBundleExtra("notification").getString("message"));
        first.actions[0].actionIntent.send();
        first.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager).size());
        assertEquals("[{\"message\":\"raid-7\",\"action\":\"close\"},{\"message\":\"raid-7\",\"action\":\"close\"}]",
                GameActivityTest.queued(context));
    }

    @Test
    public void messageWithoutTitleOrBodyIsOnlyQueued() throws Exception {
        Bundle data = new Bundle();
        data.putString("title", "Silent");
        data.putString("message", "gift-3");
        NotificationService.onMessageReceived(data, context);
        data.remove("message");
        NotificationService.onMessageReceived(data, context);

        assertEquals(0, shadowOf(manager).size());
        assertEquals("[{\"message\":\"gift-3\",\"action\":\"default\"}]", GameActivityTest.queued(context));
    }

    @Test
    public void layoutPriorityChoosesTheStyle() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertEquals(BIG_PICTURE, style("auto", base + "a.PNG", "Level up!"));
            assertEquals(BIG_TEXT, style("auto", base + "a.png", "Level up now!!"));
            assertEquals(BIG_PICTURE, style("auto", base + "a.png", "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00"
                    + "\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00"));
            assertEquals(BIG_TEXT, style("auto", null, "Level up!"));
            assertEquals(BIG_PICTURE, style("picture", base + "a.jpg", "A long text for a picture"));
            assertEquals(BIG_TEXT, style("picture", base + "a.png?x=1", "Level up!"));
            assertEquals(BIG_TEXT, style("default", base + "a.png", "Level up!"));
            assertEquals(BIG_TEXT, style("unknown", base + "a.png", "Level up!"));
        } finally {
            server.stop(0);
        }
    }

    private String style(String layoutPriority, String url, String body) {
        Bundle data = data(body);
        data.putString("layout_priority", layoutPriority);
        if (url != null) {
            data.putString("url", url);
        }
        Notification notification = post(data);
        if (BIG_PICTURE.equals(notification.extras.getString(Notification.EXTRA_TEMPLATE))) {
            assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));
        }
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }
}
