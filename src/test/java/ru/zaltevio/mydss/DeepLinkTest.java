/*
 * Robolectric tests drive MainActivity through the start_confirmation link, which carries a
 * callback URI, a user id and a comma-separated list of operation ids, against a local KeyServer
 * holding one stored key for user1. Each test starts the activity with coldStart, either with the
 * link itself or with a plain MAIN intent, and later hands it the link through the controller's
 * newIntent. It then steps through the confirmation screens with tap and waitForText.
 * assertCallback ends most tests by checking that the activity finishes and opens the callback URI
 * with a result query.
 */
package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Confirm operations on another app's request: the mydss://start_confirmation link (J14). */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static final String CALLBACK = "otherapp://result";
    private KeyServer server;
    /**
     * Kept so a test can send later intents to the same running activity through newIntent instead
     * of building a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Every test gets a new server, and a key named "Key" for user1 is stored before the
        // activity starts, so links naming user1 have a key to confirm with.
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
        // Both ids go into one transaction_id_list; each operation then gets its own confirm
        // screen and success message before the summary screen.
        coldStart(link("user1", id1 + "," + id2));

        // Order matters: confirm the first operation, dismiss its result, confirm the second,
        // dismiss again, and only then does the all-confirmed summary appear.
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
        // Two confirmed operations and no failure are expected to give result success with error
        // 0.
        assertCallback("success&error=0");
    }

    @Test
    public void oneConfirmedAndOneFailedIsPartial() {
        String id1 = server.addOperation("user1", "Pay 100", null, "OnlineUrl");
        // "unknown" was never issued by the server, so only the first id can be confirmed.
        coldStart(link("user1", id1 + ",unknown"));

        tap(R.id.btn_confirm_operation);
        waitForText(R.string.msg_transaction_confirm_success);
        tap(R.id.btn_error_done);
        // The unknown operation's error screen offers the next key; there is none.
        tap(R.id.btn_error_continue);
        waitForText(R.string.msg_all_transactions_confirm);
        tap(R.id.btn_error_done);

        assertEquals("confirmed", server.getOutcome(id1));
        // One success plus one failure is expected to give processed_partially, with the failure's
        // 404 as the error code.
        assertCallback("processed_partially&error=404");
    }

    @Test
    public void linkToRunningAppLeftAtOnceIsCanceled() {
        String id1 = server.addOperation("user1", "Pay 100", null, "OnlineUrl");
        // The app is already running from the launcher before the link arrives, so the link comes
        // through newIntent rather than at creation.
        coldStart(new Intent(Intent.ACTION_MAIN));
        controller.newIntent(link("user1", id1));
        waitForOperation();

        // Back is pressed as soon as the operation shows, before any confirm tap.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertCallback("user_canceled&error=0");
        // A null outcome means the server recorded neither a confirmation nor a refusal for the
        // operation.
        assertNull(server.getOutcome(id1));
    }

    @Test
    public void linkOpensNothingForUserWithoutKeyOrFromRecents() {
        String id1 = server.addOperation("user1", "Pay 100", null, "OnlineUrl");
        coldStart(new Intent(Intent.ACTION_MAIN));
        // The links come while the About screen shows.
        RecyclerView menu = activity.findViewById(R.id.lv_navigation_drawer);
        // Drawer row 3 opens the About screen, as the wait on the next line checks.
        menu.findViewHolderForAdapterPosition(3).itemView.performClick();
        AppDriver.waitFor(() -> FragmentSystem.getAboutFragment() != null);
        // user2 has no stored key in this test.
        controller.newIntent(link("user2", id1));
        // Same valid link, but flagged as relaunched from the recent-apps list.
        controller.newIntent(link("user1", id1).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        // Idles two seconds so that any screen either link could open has had time to appear
        // before the checks.
        AppDriver.idle(Duration.ofSeconds(2));

        assertNull(FragmentSystem.getConfirmTransactionsFragment());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_exist).getVisibility());
        assertFalse(activity.isFinishing());
        // The main screen is on the stack once: the first Back asks to press again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.msg_back_application), ShadowToast.getTextOfLatestToast());
        // The user's own confirmation then shows the user's operations and answers no link.
        tap(R.id.btn_confirm);
        waitForOperation();
        assertFalse(activity.isFinishing());
    }

    private static Intent link(String userId, String ids) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mydss://start_confirmation?callback=" + Uri.encode(CALLBACK)
                + "&user_id=" + userId + "&transaction_id_list=" + ids));
    }

    /** Starts MainActivity with the intent, as Android does for the link's VIEW filter, and accepts the antivirus warning. */
    private void coldStart(Intent link) {
        // Pauses Robolectric's Choreographer before the activity is built; setPaused is static, so
        // it holds for the rest of the test.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        activity = controller.get();
        // The dialog can appear only after start-up work, so the test waits for it rather than
        // pressing at once.
        AppDriver.waitFor(() -> AppDriver.shownDialog() instanceof AlertDialog);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The fragment can exist before its content loads, so the wait also needs its view to show
     * some text.
     */
    private void waitForOperation() {
        AppDriver.waitFor(() -> FragmentSystem.getViewTransactionFragment() != null && !AppDriver.texts(
                FragmentSystem.getViewTransactionFragment().getView()).isEmpty());
    }

    private void tap(int id) {
        // Both the lookup and the enabled check are repeated on each poll, because the button may
        // appear or become enabled only after background work.
        AppDriver.waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
        // One idle second lets the work started by the click run before the next step.
        AppDriver.idle(Duration.ofSeconds(1));
    }

    private void waitForText(int string) {
        // Searches every text in the window, dialogs' own windows excluded, for the resolved
        // string resource.
        AppDriver.waitFor(() -> AppDriver.texts(activity.getWindow().getDecorView()).contains(activity.getString(string)));
    }

    private void assertCallback(String result) {
        // Finishing is the sign that the app has answered the link; only then is the started
        // activity read.
        AppDriver.waitFor(() -> activity.isFinishing());
        // Takes the next intent the activity started, as recorded by Robolectric; its data must be
        // the callback with the result query.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CALLBACK + "?mydss_result=" + result, opened.getDataString());
    }
}
