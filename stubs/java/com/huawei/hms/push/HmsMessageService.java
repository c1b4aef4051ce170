/*
 * Stand-in for Huawei HMS Push Kit's HmsMessageService (not served by any registry).
 * A plain Android service: an intent delivered to it with startService is turned into a
 * RemoteMessage (see RemoteMessage for the extras it reads) and handed to onMessageReceived.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public HmsMessageService() {
        super();
    }

    /**
     * Runs on the main thread: hands the delivered message to {@link #onMessageReceived}, then
     * stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onMessageSent(String msgId) {
    }
}
