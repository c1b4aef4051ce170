/*
 * Turns a push data map into either an in-app refresh or a system notification. handlePush picks a
 * SharedSystem and treats a map with a "userid" key as a PayControl push. It records that id,
 * reads a version from "type", and passes the stored push count to sendNotification.
 * sendNotification lets a visible main activity process the push itself; otherwise it creates a
 * per-version channel and posts a single notification under id 0, which hideAllNotifications
 * cancels.
 */
package ru.zaltevio.mydss.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class PayControlMessagingService {

    /**
     * The version is appended to this prefix, so version 1 and version 2 pushes get separate
     * channels ("…v1", "…v2"), each with its own sound and importance.
     */
    private final static String NOTIFICATION_CHANNEL_ID = "mydss_notification_channel_v";

    public static void handlePush(Context context, Map<String, String> data) {
        String allData = "Data: " + parseData(data) + "\n";
        SharedSystem sharedSystem;
        LogSystem.e("Push", "received push: " + allData);
        // The application's SharedSystem is used when available; if the application or its
        // SharedSystem is null, a new one is built from the application context.
        if (MyApplication.getApplication() != null && MyApplication.getApplication().getSharedSystem() != null) {
            sharedSystem = MyApplication.getApplication().getSharedSystem();
        } else {
            sharedSystem = new SharedSystem(context.getApplicationContext());
        }
        String userId = PayControlMessagingService.getPaycontrolUserId(data);
        // Only a map with a "userid" entry counts as PayControl. Any other push stores no id and
        // keeps version 0, and because isPaycontrol is false, sendNotification posts nothing.
        boolean isPaycontrol = userId != null;
        int version = 0;
        if (isPaycontrol) {
            sharedSystem.addPush_ids(userId);
            version = PayControlMessagingService.getPayControlVersion(data);
        }
        LogSystem.e("Push", "version: " + version);
        PayControlMessagingService.sendNotification(context, sharedSystem.getAllPushCount(), isPaycontrol, version);
    }

    /**
     * Produces one "key = value" line per entry for the log; a null or empty map yields an empty
     * string.
     */
    private static String parseData(Map<String, String> data) {
        String allData = "";
        if (data != null && !data.isEmpty()) {
            for (String key : data.keySet()) {
                allData += key + " = " + data.get(key) + "\n";
            }
        }
        return allData;
    }

    private static String getPaycontrolUserId(Map<String, String> data) {
        String userId = null;
        if (data != null && !data.isEmpty() && data.containsKey("userid")) {
            userId = data.get("userid");
        }
        return userId;
    }

    /**
     * Any type other than "PayControl_v2" (compared ignoring case), including a missing one, maps
     * to version 1.
     */
    private static int getPayControlVersion(Map<String, String> data) {
        String type = null;
        if (data != null && !data.isEmpty() && data.containsKey("type")) {
            type = data.get("type");
        }
        if (type != null && type.equalsIgnoreCase("PayControl_v2")) {
            return 2;
        }
        return 1;
    }

    private static void sendNotification(final Context context, int countPush, boolean isPaycontrol, int version) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flag;
        // On API 23 and above the pending intent is also marked immutable; FLAG_UPDATE_CURRENT
        // keeps an existing intent but replaces its extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        LogSystem.e("Service", "sendNotification::isPaycontrol = " +isPaycontrol + ", countPush = " + countPush);

        if (isPaycontrol && countPush > 0) {
            // Clearing isPaycontrol in this branch is what skips the notification block below
            // while the activity handles the push on its handler.
            if (MyApplication.isVisible() && MainActivity.getActivity() != null
                    && !MainActivity.getActivity().isFinishing() && !SharedUtils.getInstance().isBlockApp()) {
                // Если приложение открыто, то ни какие уведомления показывать не нужно
                // Дергаем дальше обновление статуса PUSH
                MainActivity.getActivity().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getActivity().processNotification(true);
                    }
                });
                isPaycontrol = false;
            }
            // В любом случае data это вход после нажатия на PUSH
            intent.putExtra(Constants.INTENT_DATA, true);
        }

        // Request code 0 means every push reuses the same pending intent and only refreshes its
        // extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isPaycontrol && countPush > 0 && notificationManager != null) {

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Version 2 gets a low-importance channel with no sound or vibration. Other
                // versions get default importance with the default notification sound and
                // vibration.
                NotificationChannel android8notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID + version, "PayControl Notifications", version == 2 ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_DEFAULT);

                if (version == 2) {
                    android8notificationChannel.setSound(null, null);
                    android8notificationChannel.enableVibration(false);
                } else {
                    android8notificationChannel.setSound(defaultSoundUri, null);
                    android8notificationChannel.enableVibration(true);
                }
                notificationManager.createNotificationChannel(android8notificationChannel);
            }

            String countPushStr = Utils.pluralToString(countPush, context.getResources().getStringArray(R.array.array_send_push), true);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID + version)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(countPushStr)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // Version 2 stays silent on the builder as well, using lights only and alerting once.
            if (version != 2) {
                notificationBuilder.setSound(defaultSoundUri);
            } else {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                notificationBuilder.setOnlyAlertOnce(true);
            }

            // The notification is skipped only when a main activity exists and the app is blocked.
            if (MainActivity.getActivity() == null || !SharedUtils.getInstance().isBlockApp()) {
                LogSystem.e("Service", "notify = true");
                try {
                    // cancelAll before notify(0) leaves just this one notification from the app.
                    // Version 2 posts after 2000 ms on the main looper; version 1 posts at once.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancelAll();
                            notificationManager.notify(0, notificationBuilder.build());
                        }
                    }, (version == 2 ? 2000 : 0));
                } catch(Exception ex) {
                    LogSystem.e("MessagingService", "Failed to post notification", ex);
                }
            }
        }
    }

    /**
     * Cancels only id 0, the notification sendNotification posts; a null context or manager is
     * ignored.
     */
    public static void hideAllNotifications(Context context) {
        if (context != null) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(0);
            }
        }
    }

    private static int getNotificationIcon() {
        // Lollipop and later use paycontrol_push; older versions use the app icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.paycontrol_push : R.mipmap.icon;
    }
}
