package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Confirm operations on another app's request: the mydss://start_confirmation link (J14). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String CALLBACK = "otherapp://result";
    private KeyServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new KeyServer(0).start();
        AppDriver.storeKey(server, "user1", "Key", "11111111");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkConfirmsBothOperationsAndReturnsSuccess() {
        String id1 = server.addOperation("user1", "Pay 100", null, "OnlineUrl");
        String id2 = server.addOperation("user1", "Pay 200", null, "OnlineUrl");
        coldStart(link("user1", id1 + "," + id2));

        tap(R.id.btn_confirm_operation);
        waitForText(R.string.msg_transaction_confirm_success);
        tap(R.id.btn_error_done);
        tap(R.id.btn_confirm_operation);
        waitForText(R.string.msg_transaction_confirm_success);
        tap(R.id.btn_error_done);
        waitForText(R.string.msg_all_transactions_confirm);
        tap(R.id.btn_error_done);

        assertEquals("confirmed", server.getOutcome(id1));
        assertEquals("confirmed", server.getOutcome(id2));
        assertCallback("success&error=0");
    }

    private static Intent link(String userId, String ids) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mydss://start_confirmation?callback=" + Uri.encode(CALLBACK)
                + "&user_id=" + userId + "&transaction_id_list=" + ids));
    }

    /** Starts MainActivity with the link, as Android does for the VIEW filter, and accepts the antivirus warning. */
    private void coldStart(Intent link) {
        System.out.println("START " + System.currentTimeMillis());
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        AppDriver.waitFor(() -> AppDriver.shownDialog() instanceof AlertDialog);
        System.out.println("DIALOG " + System.currentTimeMillis());
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null && !AppDriver.texts(
                FragmentSystem.getViewTransactionFragment().getView()).isEmpty());
    }

    private void tap(int id) {
        System.out.println("TAP " + System.currentTimeMillis());
        AppDriver.waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    private void waitForText(int string) {
        AppDriver.waitFor(() -> AppDriver.texts(activity.getWindow().getDecorView()).contains(activity.getString(string)));
    }

    private void assertCallback(String result) {
        AppDriver.waitFor(() -> activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CALLBACK + "?mydss_result=" + result, opened.getDataString());
        assertTrue(activity.isFinishing());
    }
}
