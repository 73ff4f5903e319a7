/*
 * Turns an incoming push message bundle into either a posted notification or a stored record. When
 * the bundle has both a title and a body, onMessageReceived builds a notification whose tap,
 * dismiss and button actions are pending intents, reading the target activity, channel and icons
 * from the app's manifest meta-data. Buttons open a URL, launch that activity with the button id
 * as action, or broadcast close or snooze to NotificationCloseReceiver. Without a title and body,
 * the message and action are appended to a JSON array in shared preferences instead. Every request
 * code is derived from one time-based id, which keeps each notification's pending intents apart.
 */
package com.lorrilin.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; onMessageReceived is its only public method and the helpers below serve
 * it.
 */
public class NotificationService
{
    /**
     * Used when the data has no action key, so the content intent always carries an action.
     */
    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_LAYOUT_PRIORITY = "layout_priority";
    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_BUTTONS = "btns";
    private static final String JSON_KEY_BUTTON_ID = "id";
    private static final String JSON_KEY_BUTTON_TITLE = "title";
    /**
     * Read as a long from the button's JSON, 0 when absent, and stored under the ACTION_SNOOZE key
     * of that button's bundle.
     */
    private static final String JSON_KEY_SNOOZE_DELAY = "delay";
    private static final int DEFAULT_INTENT_REQUEST_CODE = 1;
    /**
     * Matched as a plain suffix of the lowercased URL.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = new String[] { "jpg", "png", "gif", "jpeg" };
    /**
     * AUTO may use the big picture for text of up to 13 user-perceived characters, as counted by a
     * character BreakIterator; 14 or more falls back to big text.
     */
    private static final int AUTO_LAYOUT_MAX_BIG_PICTURE_CHARS = 13;

    /**
     * The INTENT_NOTIFICATION extra is a Bundle holding the id and message; INTENT_BUNDLE carries
     * the whole incoming data on snooze buttons.
     */
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String INTENT_BUNDLE = "bundle";

    /**
     * Actions set on broadcasts to NotificationCloseReceiver; ACTION_CLOSE is also used for the
     * dismiss intent.
     */
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SNOOZE = "snooze";

    /**
     * Shared preferences file and key under which messages lacking a title or body are kept as a
     * JSON array string.
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    /**
     * Any exception along the way, such as a button entry that isn't a JSON object or missing
     * meta-data, is caught by the outer handler and printed, so nothing is posted in that case.
     */
    public static void onMessageReceived(Bundle data, Context context)
    {
        try {
            // Without GET_META_DATA the returned metaData is not filled in.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
            Bundle metadata = applicationInfo.metaData;

            // Computed once and shared by the notification id and every request code below.
            final int id = createIdentifier();

            // Main intent
            Intent intent = new Intent();
            // Serves both as the content intent's extra and as the source of the message in the
            // storage branch.
            Bundle bundle = new Bundle();
            bundle.putInt(INTENT_NOTIFICATION_ID, id);
            bundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));
            String activityName = metadata.getString("com.lorrilin.gcs.notification_activity", "");
            intent.setClassName(context.getApplicationContext().getPackageName(), activityName);
            intent.putExtra(INTENT_NOTIFICATION, bundle);
            // SINGLE_TOP with CLEAR_TOP reuses a running instance of the activity at the top of
            // the task rather than stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (data.containsKey(JSON_KEY_ACTION)) {
                intent.setAction(data.getString(JSON_KEY_ACTION));
            } else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }
            String channelId = metadata.getString("com.lorrilin.gcs.notification_channel_id", "");

            // If either key is missing, control goes to the storage branch instead.
            if (data.containsKey(JSON_KEY_TITLE) && data.containsKey(JSON_KEY_BODY)) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

                // Set buttons section
                if (data.containsKey(JSON_KEY_BUTTONS)) {
                    // The btns value is itself a JSON string inside the bundle and is parsed here.
                    JSONArray jsonButtons = new JSONArray(data.getString(JSON_KEY_BUTTONS));

                    for(int i = 0; i < jsonButtons.length(); i++) {
                        final JSONObject jsonButton = jsonButtons.getJSONObject(i);
                        final String btnTitle = jsonButton.getString(JSON_KEY_BUTTON_TITLE);

                        // A fresh bundle per button, so snooze extras added to one button never
                        // reach another.
                        Bundle notificationBundle = new Bundle();
                        notificationBundle.putInt(INTENT_NOTIFICATION_ID, id);
                        notificationBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));

                        // Every button gets the same icon; Bundle.getInt yields 0 when the key is
                        // absent.
                        int resId = metadata.getInt("com.lorrilin.gcs.notification_action_icon");

                        // Only a button with no id or with the snooze id reaches the broadcast
                        // branch; an id of "close" lands here and launches the activity with
                        // action close.
                        if (jsonButton.has(JSON_KEY_BUTTON_ID)
                                && !jsonButton.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE))
                        {
                            final String buttonId = jsonButton.getString(JSON_KEY_BUTTON_ID);

                            Intent buttonIntent = null;

                            // A button id is either a URL to open or an action for the notification activity
                            if (URLUtil.isValidUrl(buttonId)) {
                                buttonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonId));
                            } else {
                                buttonIntent = new Intent();
                                buttonIntent.setClassName(context.getApplicationContext().getPackageName(), activityName);
                                buttonIntent.setAction(buttonId);
                                buttonIntent.putExtra(INTENT_NOTIFICATION, notificationBundle);
                                buttonIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            }

                            // UPDATE_CURRENT replaces the extras of an equal pending intent;
                            // FLAG_IMMUTABLE is added only from API 23, where it exists.
                            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                flags |= PendingIntent.FLAG_IMMUTABLE;
                            }

                            // Request codes are the id followed by a slot digit, so another
                            // notification's never match. Button slots start at 3 so buttons never
                            // share 1 (content) or 2 (delete). The first button gets 0 + 1 + 2 = 3.
                            notificationBuilder.addAction(resId,
                                    btnTitle,
                                    PendingIntent.getActivity(context.getApplicationContext(), id * 10 + i + DEFAULT_INTENT_REQUEST_CODE + 2, buttonIntent, flags));
                        } else {
                            // Explicit broadcast to the receiver, carrying either the close or the
                            // snooze action.
                            Intent buttonIntent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                            String buttonAction = jsonButton.has(JSON_KEY_BUTTON_ID) && jsonButton.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE) ? ACTION_SNOOZE: ACTION_CLOSE;
                            buttonIntent.setAction(buttonAction);
                            buttonIntent.putExtra(INTENT_NOTIFICATION, notificationBundle);
                            buttonIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            // Identity comparison holds because buttonAction is always one of the
                            // two constants assigned just above.
                            if (buttonAction == ACTION_SNOOZE) {
                                final long snoozeDelayInMillis =
                                        jsonButton.has(JSON_KEY_SNOOZE_DELAY) ? jsonButton.getLong(JSON_KEY_SNOOZE_DELAY) : 0;

                                notificationBundle.putLong(ACTION_SNOOZE, snoozeDelayInMillis);
                                notificationBundle.putBundle(INTENT_BUNDLE, data);
                            }

                            // CANCEL_CURRENT drops any pending intent with the same request code,
                            // so the fresh extras, including snooze data, are the ones delivered.
                            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                flags |= PendingIntent.FLAG_IMMUTABLE;
                            }

                            notificationBuilder.addAction(resId, btnTitle,
                                    PendingIntent.getBroadcast(context.getApplicationContext(), id * 10 + i + DEFAULT_INTENT_REQUEST_CODE + 2, buttonIntent, flags));
                        }
                    }
                }

                // Set notification fields
                String bigTextMessage = null;
                Bitmap bigPicture = null;
                LayoutPriority layoutPriority = null;

                // Handle notification title
                if (data.containsKey(JSON_KEY_TITLE)) {
                    notificationBuilder.setContentTitle(data.getString(JSON_KEY_TITLE));
                }

                // Handle notification layout style
                if (data.containsKey(JSON_KEY_LAYOUT_PRIORITY)) {
                   // parse returns null for any value not in the enum's map, which the next check
                   // turns into DEFAULT.
                   layoutPriority = LayoutPriority.parse(data.getString(JSON_KEY_LAYOUT_PRIORITY));
                }

                if (layoutPriority == null) {
                    layoutPriority = LayoutPriority.DEFAULT;
                }

                // Handle notification body
                bigTextMessage = data.getString(JSON_KEY_BODY);

                // Handle big picture
                if (data.containsKey(JSON_KEY_URL) && checkAttachmentExtension(data.getString(JSON_KEY_URL))) {
                    bigPicture = getBitmapFromUrl(data.getString(JSON_KEY_URL));
                }

                // Adjust icon
                if (bigPicture != null) {
                    notificationBuilder.setLargeIcon(bigPicture);
                }

                notificationBuilder.setContentText(bigTextMessage);
                // For example, PICTURE with no downloaded image falls back to big text.
                notificationBuilder.setStyle(layoutPriority.getStyle(bigTextMessage, bigPicture));

                int iconRes = metadata.getInt("com.lorrilin.gcs.notification_icon");

                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }

                notificationBuilder.setSmallIcon(iconRes);
                // Priority affects devices before Android 8; from then on the channel's importance
                // decides.
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // Slot 1 of this notification's id. With UPDATE_CURRENT, the newest extras replace
                // those in an equal pending intent.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),
                id * 10 + DEFAULT_INTENT_REQUEST_CODE,
                    intent,
                        flags));
                // Left dismissable, so swiping it away fires the delete intent below.
                notificationBuilder.setOngoing(false);

                // Close intent
                Intent closeIntent = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);

                Bundle closeBundle = new Bundle();
                closeBundle.putInt(INTENT_NOTIFICATION_ID, id);
                closeBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(JSON_KEY_MESSAGE));

                closeIntent.setAction(ACTION_CLOSE);
                closeIntent.putExtra(INTENT_NOTIFICATION, closeBundle);
                closeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                flags = PendingIntent.FLAG_CANCEL_CURRENT;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }

                // Fires when the user dismisses the notification. Slot 2 keeps it apart from the
                // content intent and the buttons.
                notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(),
                id * 10 + DEFAULT_INTENT_REQUEST_CODE + 1,
                    closeIntent,
                flags));

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting with an id already shown replaces that notification.
                notificationManager.notify(id, notificationBuilder.build());
            } else {
                // Storage branch: the action is the data's action or the default, and the message
                // comes from the data's message key.
                String action = intent.getAction();
                String message = bundle.getString(INTENT_NOTIFICATION_MESSAGE);

                if (action == null || message == null) {
                    return;
                }

                SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                // "[]" stands in when nothing has been stored yet.
                String notificationsContent = sharedPreferences.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
                JSONArray jsonNotifications = null;

                try
                {
                    jsonNotifications = new JSONArray(notificationsContent);
                }
                catch (Exception ex)
                {
                    // An unparsable stored value is replaced by an empty array, so earlier entries
                    // are lost on the next write.
                    jsonNotifications = new JSONArray();
                }

                try {
                    // Each record is an object with the message and action keys; entries are
                    // appended and never trimmed here.
                    JSONObject notificationObjRoot = new JSONObject();
                    notificationObjRoot.put(INTENT_NOTIFICATION_MESSAGE, message);
                    notificationObjRoot.put(JSON_KEY_ACTION, action);
                    jsonNotifications.put(notificationObjRoot);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(PREFERENCES_NOTIFICATION_KEY, jsonNotifications.toString());
                    // apply writes to disk asynchronously and reports no failure.
                    editor.apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on any failure; BitmapFactory.decodeStream also returns null for data it can't
     * decode. The connection is always disconnected in finally.
     */
    private static Bitmap getBitmapFromUrl(String urlString)
    {
        try
        {
            URL url = new URL(urlString);
            HttpURLConnection  connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();

                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    private static int createIdentifier() {
        // "ddHHmmss" always fits in an int, topping out at 31235959, and so does the request code
        // id * 10 + a slot digit. For example, the 7th at 14:05:09 gives "07140509", which is
        // 7140509. Two messages within the same second get the same id, and the same date and time
        // in another month also repeats it.
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(new Date()));
    }

    /**
     * Returns true as soon as one listed extension matches; for example "pic.PNG" lowercases to
     * "pic.png" and matches png.
     */
    private static boolean checkAttachmentExtension(String url)
    {
        for (String extension : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (url.toLowerCase().endsWith(extension)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the layout_priority string to a style factory; each constant overrides getStyle, and
     * non-default ones fall back to DEFAULT.
     */
    private enum LayoutPriority {
        DEFAULT("default") {
            @Override
            public NotificationCompat.Style getStyle(String text, Bitmap image) {
                // Ignores the image and always shows expandable big text.
                return new NotificationCompat.BigTextStyle().bigText(text);
            }
        },
        AUTO("auto") {
            @Override
            public NotificationCompat.Style getStyle(String text, Bitmap image) {
                // Counts grapheme clusters, not chars; for example "Sale now!" counts 9, within
                // the limit of 13, so with an image it gets the big picture.
                int charactersNumber = 0;
                if (text != null) {
                    // android.icu.text.BreakIterator exists only from API 24; older devices use
                    // java.text instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        BreakIterator breakIterator = BreakIterator.getCharacterInstance();
                        breakIterator.setText(text);

                        while (breakIterator.next() != BreakIterator.DONE) {
                            charactersNumber++;
                        }
                    } else {
                        java.text.BreakIterator breakIterator = java.text.BreakIterator.getCharacterInstance();
                        breakIterator.setText(text);

                        while (breakIterator.next() != java.text.BreakIterator.DONE) {
                            charactersNumber++;
                        }
                    }
                }

                // Falls back when text or image is missing or the text is longer than 13
                // characters.
                if (text == null || image == null || charactersNumber > AUTO_LAYOUT_MAX_BIG_PICTURE_CHARS) {
                    return DEFAULT.getStyle(text, image);
                }

                return new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(text);
            }
        },
        PICTURE("picture") {
            @Override
            public NotificationCompat.Style getStyle(String text, Bitmap image) {
                // Unlike AUTO, uses the picture whenever one exists, whatever the text length.
                if (image == null) {
                    return DEFAULT.getStyle(text, image);
                } else {
                    return new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(text);
                }
            }
        };

        public final String jsonValue;

        LayoutPriority (String jsonValue) {
            this.jsonValue = jsonValue;
        }

        public abstract NotificationCompat.Style getStyle(String text, Bitmap image);

        /**
         * Filled in the static block after all constants exist; lookups are exact and
         * case-sensitive.
         */
        private static final HashMap<String, LayoutPriority> JSON_VALUE_MAP = new HashMap<>();

        static {
            for (LayoutPriority value : LayoutPriority.values()) {
                JSON_VALUE_MAP.put(value.jsonValue, value);
            }
        }

        public static LayoutPriority parse(String jsonValue) {
            return JSON_VALUE_MAP.get(jsonValue);
        }
    }
}
