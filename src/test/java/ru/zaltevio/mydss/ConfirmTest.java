/*
 * A KeyServer is started before each test and stopped after it. Each test stores a key for a user,
 * adds operations on the server, then launches the app and drives its screens by taps. The helpers
 * tap, touch and shown let the main looper run after every step, and shown waits until a
 * FragmentSystem screen has a view. Results are checked both on screen, by the texts of the
 * operation, code, error and info views, and on the server, by the outcome it records for each
 * operation.
 */
package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.pdf.PDFView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.Supplier;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.dialogs.PdfViewFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Confirming and declining operations: from the server's list (J10), their PDFs (J11) and by an operation's QR (J12). */
@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {
    /**
     * A fresh server for each test, so keys and operations of one test do not reach the next.
     */
    private KeyServer server;
    /**
     * Set by start(); each test calls it before it touches any view.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new KeyServer(0).start();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server does not outlive its test.
        server.stop();
    }

    @Test
    public void confirmsOneOperationAndDeclinesAnother() {
        // Key and operations are put on the server before launch, so the app's first fetch already
        // finds both operations.
        AppDriver.storeKey(server, "ivanov", "Банк", "11111111");
        String first = server.addOperation("ivanov", "Платёж 100 руб.", null, "OnlineUrl");
        String second = server.addOperation("ivanov", "Платёж 200 руб.", null, "OnlineUrl");
        start();

        // The main screen's confirm button opens the first pending operation.
        tap(activity.findViewById(R.id.btn_confirm));
        assertEquals("Платёж 100 руб.", text(shown(FragmentSystem::getViewTransactionFragment), R.id.txt_transaction_info));
        tap(FragmentSystem.getViewTransactionFragment().getView().findViewById(R.id.btn_confirm_operation));
        View success = shown(FragmentSystem::getViewErrorFragment);
        assertEquals(activity.getString(R.string.msg_transaction_confirm_success), text(success, R.id.txt_error_center));

        // Done on the success screen moves on to the next pending operation, not back to the main
        // screen.
        tap(success.findViewById(R.id.btn_error_done));
        assertEquals("Платёж 200 руб.", text(shown(FragmentSystem::getViewTransactionFragment), R.id.txt_transaction_info));
        tap(FragmentSystem.getViewTransactionFragment().getView().findViewById(R.id.btn_decline_operation));
        success = shown(FragmentSystem::getViewErrorFragment);
        assertEquals(activity.getString(R.string.msg_transaction_decline_success), text(success, R.id.txt_error_center));

        tap(success.findViewById(R.id.btn_error_done));
        // The all-confirmed message may follow a server round trip on another thread, so it is
        // awaited rather than read at once.
        AppDriver.waitFor(() -> activity.getString(R.string.msg_all_transactions_confirm)
                .equals(text(shown(FragmentSystem::getViewErrorFragment), R.id.txt_error_center)));
        assertEquals("confirmed", server.getOutcome(first));
        assertEquals("declined", server.getOutcome(second));
    }

    @Test
    public void listShowsOfflineCodePdfAndAuthError() {
        // The key id is kept so the key can be revoked later in the test.
        String keyId = AppDriver.storeKey(server, "ivanov", "Банк", "11111111");
        String offline = server.addOperation("ivanov", "Вход в банк", null, "Offline");
        // This operation carries document bytes, so the app shows a PDF area for it.
        server.addOperation("ivanov", "Договор", new byte[]{'%', 'P', 'D', 'F'}, "OnlineUrl");
        start();

        // Offline: the code is shown for typing in elsewhere, and the server takes it.
        tap(activity.findViewById(R.id.btn_confirm));
        shown(FragmentSystem::getViewTransactionFragment);
        tap(FragmentSystem.getViewTransactionFragment().getView().findViewById(R.id.btn_confirm_operation));
        View code = shown(FragmentSystem::getViewCodeFragment);
        // A visible continue layout means the offline code screen waits for the user instead of
        // moving on by itself.
        assertEquals(View.VISIBLE, code.findViewById(R.id.layout_continue).getVisibility());
        // The code is shown grouped with spaces; removing them gives the digits the server takes,
        // for example "123 456" becomes "123456".
        assertEquals("confirmed", server.enterCode(offline, text(code, R.id.txt_code_value).replace(" ", "")));

        // A PDF: the stand-in view, a tap opens it full screen, the close button returns.
        tap(code.findViewById(R.id.btn_continue));
        View operation = shown(FragmentSystem::getViewTransactionFragment);
        // The same PDF area id is used in the operation screen and in the full-screen dialog.
        ViewGroup pdf = operation.findViewById(R.id.layout_transaction_pdf);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertTrue(pdf.getChildAt(0) instanceof PDFView);
        tap(pdf.getChildAt(0));
        // The full-screen viewer is a dialog fragment, found by its tag.
        PdfViewFragment full = (PdfViewFragment) activity.getSupportFragmentManager().findFragmentByTag("pdfViewFragment");
        ViewGroup fullPdf = full.getDialog().findViewById(R.id.layout_transaction_pdf);
        assertTrue(full.getDialog().isShowing() && fullPdf.getChildAt(0) instanceof PDFView);
        touch(full.getDialog().findViewById(R.id.btn_close));
        // The dialog may be gone or only hidden; either counts as closed.
        assertTrue(full.getDialog() == null || !full.getDialog().isShowing());
        // Closing the viewer must also clear the operation screen's full-screen state.
        assertFalse(FragmentSystem.getViewTransactionFragment().isFullScreen());

        // The key is revoked on the server meanwhile: the code is answered 401.
        server.revokeKey(keyId);
        // The operation screen kept from before the viewer opened is used again.
        tap(operation.findViewById(R.id.btn_confirm_operation));
        View error = shown(FragmentSystem::getViewErrorFragment);
        assertEquals(activity.getString(R.string.msg_error_server_hint), text(error, R.id.txt_error_description));
        assertEquals(activity.getString(R.string.msg_error_auth_code), text(error, R.id.txt_error_footer));
    }

    @Test
    public void onlineConfirmationsFallbackLeavesALaterOfflineCodeShown() {
        AppDriver.storeKey(server, "ivanov", "Банк", "11111111");
        server.addOperation("ivanov", "Платёж 100 руб.", null, "OnlineUrl");
        String offline = server.addOperation("ivanov", "Вход в банк", null, "Offline");
        start();

        // The online operation is confirmed and its success dismissed; then the offline operation
        // reaches its code screen.
        tap(activity.findViewById(R.id.btn_confirm));
        tap(shown(FragmentSystem::getViewTransactionFragment).findViewById(R.id.btn_confirm_operation));
        tap(shown(FragmentSystem::getViewErrorFragment).findViewById(R.id.btn_error_done));
        tap(shown(FragmentSystem::getViewTransactionFragment).findViewById(R.id.btn_confirm_operation));
        shown(FragmentSystem::getViewCodeFragment);
        // The online confirmation's 5 s fallback has passed.
        AppDriver.idle(Duration.ofSeconds(5));
        View code = FragmentSystem.getViewCodeFragment().getView();
        // After the fallback time the offline code screen is still up with its continue layout,
        // not replaced by the earlier online confirmation.
        assertEquals(View.VISIBLE, code.findViewById(R.id.layout_continue).getVisibility());
        assertEquals("confirmed", server.enterCode(offline, text(code, R.id.txt_code_value).replace(" ", "")));
    }

    @Test
    public void scannedOperationNeedsTheUsersKeyAndItsPassword() {
        AppDriver.storeKey(server, "ivanov", "Банк", "Пароль1234");
        // An operation of a user with no key stored on the device, which leads to the no-key
        // error.
        String other = server.addOperation("petrov", "Чужой платёж", null, "OnlineUrl");
        String own = server.addOperation("ivanov", "Платёж 300 руб.", null, "OnlineUrl");
        start();

        // No key of the operation's user: the "no key" error.
        scanFromDrawer(server.getOperationQr(other));
        // Scanned operations use getTransactionFragment and getErrorFragment, not the View screens
        // of the server's list.
        tap(shown(FragmentSystem::getTransactionFragment).findViewById(R.id.btn_confirm_operation));
        View error = shown(FragmentSystem::getErrorFragment);
        assertEquals(activity.getString(R.string.error_no_keys_registered_on_device), text(error, R.id.txt_error_title));
        tap(error.findViewById(R.id.btn_error_done));

        // A locked key: its password first, then the code, sent online.
        scanFromDrawer(server.getOperationQr(own));
        View operation = shown(FragmentSystem::getTransactionFragment);
        assertEquals("Платёж 300 руб.", text(operation, R.id.txt_transaction_info));
        tap(operation.findViewById(R.id.btn_confirm_operation));
        // The locked key asks for its password before the code is made.
        View password = shown(FragmentSystem::getEnterPwdFragment);
        ((EditText) password.findViewById(R.id.et_enter_pwd)).setText("Пароль1234");
        tap(password.findViewById(R.id.btn_continue));
        // The code screen shows first, then the info screen with the success of the online send.
        shown(FragmentSystem::getCodeFragment);
        assertEquals(activity.getString(R.string.msg_transaction_confirm_success), text(shown(FragmentSystem::getInfoFragment), R.id.txt_info));
        assertEquals("confirmed", server.getOutcome(own));
    }

    /** Opens the drawer, taps its "Scan QR" row and scans the text. */
    private void scanFromDrawer(String qr) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        // Half a second lets the drawer open and lay out its rows; before that the view holder
        // lookup can return null.
        AppDriver.idle(Duration.ofMillis(500));
        RecyclerView menu = activity.findViewById(R.id.lv_navigation_drawer);
        // Adapter position 1 is the drawer's Scan QR row.
        tap(menu.findViewHolderForAdapterPosition(1).itemView);
        AppDriver.scan(qr);
    }

    private static void touch(View view) {
        // A down then an up event at the same point and time make a tap for views that react to
        // touch rather than to performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppDriver.idle(Duration.ofMillis(500));
    }

    /** Launches the app and accepts the first start's antivirus notice. */
    private void start() {
        activity = AppDriver.launch(null);
        // The notice does not always show, so a missing dialog is skipped instead of failing as
        // AppDriver.press would.
        AlertDialog notice = (AlertDialog) AppDriver.shownDialog();
        if (notice != null) notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        view.performClick();
        // Half a second of looper time lets fragment work and posted messages run before the next
        // check.
        AppDriver.idle(Duration.ofMillis(500));
    }

    /** Waits until the screen is shown and returns its view. */
    private static View shown(Supplier<? extends CPFragment> screen) {
        // Both the fragment and its view must exist: a fragment that is added but not yet created
        // has a null view.
        AppDriver.waitFor(() -> screen.get() != null && screen.get().getView() != null);
        // A further half second lets the new view's contents be filled before the caller reads
        // them.
        AppDriver.idle(Duration.ofMillis(500));
        return screen.get().getView();
    }

    private static String text(View root, int id) {
        // The id must name a TextView under root; otherwise the cast or the null lookup throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
