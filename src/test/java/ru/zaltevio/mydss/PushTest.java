/*
 * Robolectric tests cover push registration and HMS push delivery against a local KeyServer. setUp
 * starts the server, starts the Firebase init provider and pauses the Choreographer. start builds
 * MainActivity with an intent and accepts the start-up dialog. push starts HuaweiMessagingService
 * with a user id and type extra, and notifications reads what the shadow notification manager
 * holds. Tests check the tokens the server recorded per user, the snackbar and badge shown in the
 * foreground, a posted notification's tap in a running and a cold-started activity, and the
 * password prompt a locked key needs before registration.
 */
package ru.zaltevio.mydss;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.provider.FirebaseInitProvider;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.safetech.paycontrol.sdk.PCKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.ConfirmTransactionsFragment;
import ru.zaltevio.mydss.fragments.RegistrationPushFragment;
import ru.zaltevio.mydss.push.HuaweiMessagingService;
import ru.zaltevio.mydss.server.KeyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration and push notifications (J3, J13). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private KeyServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        server = new KeyServer(0).start();
        ctx = RuntimeEnvironment.getApplication();
        // A phone starts the manifest's Firebase provider with the app; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.zaltevio.mydss.firebaseinitprovider");
        // Pauses Robolectric's Choreographer for the whole test; setPaused is static.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRegistersEveryKeyUnderTheHmsToken() {
        AppDriver.storeKey(server, "user1", "Первый", "11111111");
        AppDriver.storeKey(server, "user2", "Второй", "11111111");
        AppDriver.launch(null);
        acceptAntivirusWarning();

        // Start-up registration is asynchronous, so the test waits until both users have a token
        // on the server.
        AppDriver.waitFor(() -> !server.getRegisteredTokens("user1").isEmpty()
                && !server.getRegisteredTokens("user2").isEmpty());
        // Builds the expected token the same way, from the AGConnect app id and HmsInstanceId with
        // the "HCM" scope.
        String appId = new AGConnectOptionsBuilder().build(ctx).getString("client/app_id");
        List<String> token = Collections.singletonList(HmsInstanceId.getInstance(ctx).getToken(appId, "HCM"));
        // Each user's list must hold exactly this one token.
        assertEquals(token, server.getRegisteredTokens("user1"));
        assertEquals(token, server.getRegisteredTokens("user2"));
    }

    @Test
    public void newTokenIsRegisteredForEveryKey() {
        AppDriver.storeKey(server, "user1", "Первый", "11111111");
        // An empty intent is enough, since the test needs only the running app and its first
        // registration.
        start(new Intent());
        AppDriver.waitFor(() -> !server.getRegisteredTokens("user1").isEmpty());

        // A fresh service instance gets the new token directly, as HMS would deliver it.
        Robolectric.buildService(HuaweiMessagingService.class).create().get().onNewToken("new-token");
        AppDriver.waitFor(() -> server.getRegisteredTokens("user1").contains("new-token"));
    }

    @Test
    public void pushInFrontShowsSnackbarAndBadge() {
        AppDriver.storeKey(server, "user1", "Первый", "11111111");
        // The activity stays resumed, so the push arrives while the app is in front.
        MainActivity activity = start(new Intent()).get();

        push("user1");
        String snack = activity.getString(R.string.txt_new_operation_for_confirm);
        AppDriver.waitFor(() -> AppDriver.texts(activity.getWindow().getDecorView()).contains(snack));
        // The badge counts the one new operation.
        assertEquals("1", ((TextView) activity.findViewById(R.id.txt_keys_exist_budge)).getText().toString());
        // No tray notification is posted while the app is in front.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushAwayPostsNotificationThatOpensConfirmation() {
        AppDriver.storeKey(server, "user1", "Первый", "11111111");
        // Pausing puts the app in the background, so a push should post a notification.
        ActivityController<MainActivity> app = start(new Intent()).pause();

        // A push for a user with no stored key posts nothing.
        push("nobody");
        assertEquals(0, notifications().size());

        push("user1");
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // Reads back the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();

        // The app is still running: the tap reaches it as a new intent.
        app.newIntent(tap).resume();
        AppDriver.waitFor(() -> has(app.get(), ConfirmTransactionsFragment.class));

        // Cold start: a new MainActivity is launched with the tap's intent.
        app.pause().stop().destroy();
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        AppDriver.waitFor(() -> has(cold, ConfirmTransactionsFragment.class));
    }

    @Test
    public void trayNotificationTapWithAnEmptyExtraOpensConfirmation() {
        AppDriver.storeKey(server, "user1", "Первый", "11111111");
        // The tap starts the launcher screen with the push's data as extras; one of them is empty.
        MainActivity activity = AppDriver.launch(new Intent(Intent.ACTION_MAIN)
                .putExtra("type", "PayControl").putExtra("collapse_key", (String) null));
        acceptAntivirusWarning();
        AppDriver.waitFor(() -> has(activity, ConfirmTransactionsFragment.class));
    }

    @Test
    public void lockedKeyAsksForItsPasswordBeforeRegistration() {
        KeyServer.KeyOptions options = new KeyServer.KeyOptions();
        // collectDeviceInfo is set on the issued key, and the key is stored with a password but
        // without a protection record.
        options.collectDeviceInfo = true;
        PCKey key = ((MyApplication) ctx).getPayControl().importFromQRValue(server.issueKey("user1", options).qr);
        key.store("Первый", "secret-pass");
        MainActivity activity = start(new Intent()).get();

        AppDriver.waitFor(() -> has(activity, RegistrationPushFragment.class));
        EditText password = activity.findViewById(R.id.et_enter_pwd);
        password.setText("wrong-pass");
        activity.findViewById(R.id.btn_continue).performClick();
        // A wrong password sends exactly one invalid-password report and registers no token.
        AppDriver.waitFor(() -> server.getInvalidPasswordReports("user1") == 1);
        assertTrue(server.getRegisteredTokens("user1").isEmpty());

        password.setText("secret-pass");
        activity.findViewById(R.id.btn_continue).performClick();
        AppDriver.waitFor(() -> !server.getRegisteredTokens("user1").isEmpty());
        // The success message is formatted with the key's name.
        String registered = activity.getString(R.string.msg_registration_key_success, "Первый");
        AppDriver.waitFor(() -> AppDriver.texts(activity.getWindow().getDecorView()).contains(registered));
    }

    /** Starts MainActivity with the intent and takes it past the start-up checks of a new install. */
    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waits until any dialog shows before pressing its positive button.
        AppDriver.waitFor(() -> AppDriver.shownDialog() != null);
        acceptAntivirusWarning();
        // Returns only after start-up background work, so callers see a settled screen.
        AppDriver.awaitBackgroundWork(app.get());
        return app;
    }

    private static void acceptAntivirusWarning() {
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Delivers an HMS push about a new operation for the user to the app's messaging service. */
    private void push(String userId) {
        Intent message = new Intent(ctx, HuaweiMessagingService.class)
                .putExtra("userid", userId).putExtra("type", "PayControl");
        // Creates a new service and delivers the message with flags 0 and start id 1, then idles a
        // second for any snackbar or notification.
        Robolectric.buildService(HuaweiMessagingService.class, message).create().startCommand(0, 1);
        AppDriver.idle(Duration.ofSeconds(1));
    }

    private List<Notification> notifications() {
        ShadowNotificationManager manager = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        return manager.getAllNotifications();
    }

    private static boolean has(MainActivity activity, Class<? extends Fragment> screen) {
        // Only fragments added directly to the activity's support fragment manager are checked;
        // fragments nested in other fragments are not.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (screen.isInstance(f)) return true;
        }
        return false;
    }
}
