/*
 * Receives Firebase Cloud Messaging callbacks and routes them into the same push handling used for
 * Huawei pushes. A refreshed token is registered through the main activity, tagged with the
 * Firebase service type, only when it differs from the device token kept in the shared system. An
 * incoming message is logged with its sender and any notification title and body. Its data map
 * then goes to PayControlMessagingService.handlePush, which stores PayControl ids and decides
 * between an in-app refresh and a system notification.
 */
package ru.zaltevio.mydss.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safetech.paycontrol.sdk.PushNotificationData;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.LogSystem;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMessagingService";

    public MyFirebaseMessagingService() {
        super();
    }

    @Override
    public void onMessageSent(String msgId) {
        LogSystem.e(TAG, "==== onMessageSent");
        super.onMessageSent(msgId);
    }

    @Override
    public void onNewToken(String token) {
        LogSystem.e(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        LogSystem.e(TAG, "==== push");
        final StringBuilder builder = new StringBuilder();
        builder.append("\nFrom: ").append(remoteMessage.getFrom()).append("\n");
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A message without a notification part logs empty title and body strings instead of
        // failing.
        builder.append("Title: ").append(notification == null ? "" : remoteMessage.getNotification().getTitle()).append("\n");
        builder.append("Body: ").append(notification != null ? remoteMessage.getNotification().getBody() : "").append("\n");
        LogSystem.e("Push", "received push: " + builder.toString());

        PayControlMessagingService.handlePush(this, remoteMessage.getData());
    }

    /**
     * Both guards must hold before anything is posted: a live, non-finishing main activity, and a
     * token that is new ignoring case. The registration call then runs on the activity's handler
     * after 250 ms.
     */
    private void sendRegistrationToServer(final String token) {
        if (MainActivity.getActivity() != null && !MainActivity.getActivity().isFinishing()) {
            if (MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken() == null
                    || !MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken().equalsIgnoreCase(token)) {
                MainActivity.getActivity().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getActivity().registrationPush(new PushNotificationData(PushNotificationData.ServiceType.Firebase, token));
                    }
                }, 250);
            }
        }
    }
}
