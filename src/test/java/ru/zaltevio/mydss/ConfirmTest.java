package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Confirming and declining operations: from the server's list (J10), their PDFs (J11) and by an operation's QR (J12). */
@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {
    private KeyServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new KeyServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void confirmsOneOperationAndDeclinesAnother() {
        AppDriver.storeKey(server, "ivanov", "Банк", "11111111");
        String first = server.addOperation("ivanov", "Платёж 100 руб.", null, "OnlineUrl");
        String second = server.addOperation("ivanov", "Платёж 200 руб.", null, "OnlineUrl");
        start();

        tap(activity.findViewById(R.id.btn_confirm));
        assertEquals("Платёж 100 руб.", text(shown(FragmentSystem::getViewTransactionFragment), R.id.txt_transaction_info));
        tap(FragmentSystem.getViewTransactionFragment().getView().findViewById(R.id.btn_confirm_operation));
        View success = shown(FragmentSystem::getViewErrorFragment);
        assertEquals(activity.getString(R.string.msg_transaction_confirm_success), text(success, R.id.txt_error_center));

        tap(success.findViewById(R.id.btn_error_done));
        assertEquals("Платёж 200 руб.", text(shown(FragmentSystem::getViewTransactionFragment), R.id.txt_transaction_info));
        tap(FragmentSystem.getViewTransactionFragment().getView().findViewById(R.id.btn_decline_operation));
        success = shown(FragmentSystem::getViewErrorFragment);
        assertEquals(activity.getString(R.string.msg_transaction_decline_success), text(success, R.id.txt_error_center));

        tap(success.findViewById(R.id.btn_error_done));
        AppDriver.waitFor(() -> activity.getString(R.string.msg_all_transactions_confirm)
                .equals(text(shown(FragmentSystem::getViewErrorFragment), R.id.txt_error_center)));
        assertEquals("confirmed", server.getOutcome(first));
        assertEquals("declined", server.getOutcome(second));
    }

    /** Launches the app and accepts the first start's antivirus notice. */
    private void start() {
        activity = AppDriver.launch(null);
        AlertDialog notice = (AlertDialog) AppDriver.shownDialog();
        if (notice != null) notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(java.time.Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        view.performClick();
        AppDriver.idle(java.time.Duration.ofMillis(500));
    }

    /** Waits until the screen is shown and returns its view. */
    private static View shown(Supplier<? extends CPFragment> screen) {
        AppDriver.waitFor(() -> screen.get() != null && screen.get().getView() != null);
        AppDriver.idle(java.time.Duration.ofMillis(500));
        return screen.get().getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
