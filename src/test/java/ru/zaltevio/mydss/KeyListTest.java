/*
 * Robolectric tests cover the Keys screen and each key's row menu: rename, change protection and
 * delete. Each test stores keys straight into the SDK and the shared protection records with
 * store, launches MainActivity with start, and opens the Keys screen with openKeys. menu then
 * clicks the named row's menu button and the dialog item titled with the given string. Password
 * steps use enterPassword, which returns the snackbar text the password screen shows. Tests check
 * list texts, protection types from getSharedSystem, the current fragment, and in one case the SDK
 * key itself.
 */
package ru.zaltevio.mydss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import java.time.Duration;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.fragments.AddKeyChooseProtectionFragment;
import ru.zaltevio.mydss.fragments.EnterPwdFragment;
import ru.zaltevio.mydss.fragments.KeysFragment;
import ru.zaltevio.mydss.fragments.MainFragment;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The key list and the key menu: rename, change protection, delete (J6 to J9). */
@RunWith(RobolectricTestRunner.class)
public class KeyListTest {
    private KeyServer server;

    @Before
    public void setUp() throws Exception {
        // The server is built and started in two steps; start is called for its effect only.
        server = new KeyServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsKeysAndRenamesOneThroughItsMenu() {
        // Both keys get the same password and no lock, so neither asks for a password in these
        // tests.
        store("u1", "Первый", "11111111", MyEnums.KeyProtectionType.LockOpen);
        store("u2", "Второй", "11111111", MyEnums.KeyProtectionType.LockOpen);
        MainActivity activity = start();
        openKeys(activity);
        List<String> list = AppDriver.texts(activity.findViewById(R.id.listview));
        // The list's text is the failure message; besides the two names, the list must show the
        // keys' expiry line.
        assertTrue(list.toString(), list.contains("Первый") && list.contains("Второй") && list.contains("Действует до 31.12.2030"));

        menu(activity, "Второй", R.string.btn_rename);
        Dialog d = AppDriver.shownDialog();
        ((EditText) d.findViewById(R.id.et_dialog_value)).setText("Рабочий");
        // Positive saves the name typed into the dialog's field.
        d.findViewById(R.id.btn_dialog_positive).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
        list = AppDriver.texts(activity.findViewById(R.id.listview));
        assertTrue(list.toString(), list.contains("Рабочий") && !list.contains("Второй"));
        // The protection record follows the rename: it is found under the new name with its type
        // kept.
        assertEquals(MyEnums.KeyProtectionType.LockOpen, activity.getSharedSystem().findProtectionItem("Рабочий").getType());
    }

    @Test
    public void takenNameKeepsTheDialogAndDeletingTheLastKeyReturnsToMain() {
        store("u1", "Первый", "11111111", MyEnums.KeyProtectionType.LockOpen);
        store("u2", "Второй", "11111111", MyEnums.KeyProtectionType.LockOpen);
        MainActivity activity = start();
        openKeys(activity);

        menu(activity, "Второй", R.string.btn_rename);
        Dialog d = AppDriver.shownDialog();
        ((EditText) d.findViewById(R.id.et_dialog_value)).setText("Первый");
        d.findViewById(R.id.btn_dialog_positive).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
        // A name taken by another key is refused with a toast, and the dialog stays open for
        // another try.
        assertEquals("Ключ с таким именем уже существует", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The rename is cancelled to close the dialog before the deletions.
        d.findViewById(R.id.btn_dialog_negative).performClick();
        AppDriver.idle(Duration.ofSeconds(1));

        // Each delete goes through the row menu and is confirmed with the dialog's positive
        // button; the last key is removed second.
        for (String name : new String[]{"Второй", "Первый"}) {
            menu(activity, name, R.string.btn_remove);
            AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
        // Deleting a key also drops its protection record.
        assertNull(activity.getSharedSystem().findProtectionItem("Первый"));
        // With no keys left, the app returns to the main screen.
        assertTrue(FragmentSystem.getCurrentFragment() instanceof MainFragment);
    }

    @Test
    public void changingAPasswordKeyToNoPasswordDropsTheOldPassword() {
        // The key id is kept to reload the key from storage after its protection changes.
        String keyId = store("u1", "Первый", "secret12", MyEnums.KeyProtectionType.LockClosed);
        MainActivity activity = start();
        openKeys(activity);

        menu(activity, "Первый", R.string.btn_change_password);
        // The current password must be given before any protection choice is shown.
        enterPassword(activity, "secret12");
        // Taps the option titled "Без пароля" on the protection choice screen.
        tap(FragmentSystem.getCurrentFragment().getView(), "Без пароля");
        AppDriver.idle(Duration.ofSeconds(1));
        assertTrue(FragmentSystem.getCurrentFragment() instanceof KeysFragment);
        assertEquals(MyEnums.KeyProtectionType.LockOpen, activity.getSharedSystem().findProtectionItem("Первый").getType());

        // Reloads the stored key by id to check what the SDK itself now holds.
        PCKey key = activity.getPayControl().importFromStorage(keyId);
        key.freeHandle();
        // Starts at -1, so a callback that never runs leaves -1 and fails the check; a one-element
        // array lets the anonymous callback write the result.
        int[] error = {-1};
        key.submitPassword("secret12", new PCSimpleCallback() {
            public void success() {
                error[0] = 0;
            }

            public void error(PCError e) {
                error[0] = e.getType();
            }
        });
        // The old password must now be refused, so the stored key no longer keeps it.
        assertEquals(PCError.WRONG_PASSWORD, error[0]);
    }

    @Test
    public void fiveWrongPasswordsInARowLockTheKey() {
        store("u1", "Первый", "secret12", MyEnums.KeyProtectionType.LockClosed);
        MainActivity activity = start();
        openKeys(activity);
        String wrong = "Неверный пароль";

        // Four failures and then the right password: the count starts again.
        menu(activity, "Первый", R.string.btn_change_password);
        // Each of the four wrong tries returns the wrong-password snackbar.
        for (int i = 0; i < 4; i++) assertEquals(wrong, enterPassword(activity, "wrong"));
        enterPassword(activity, "secret12");
        // The correct password still works after four failures and opens the protection choice.
        assertTrue(FragmentSystem.getCurrentFragment() instanceof AddKeyChooseProtectionFragment);
        // Back leaves the protection choice without changing anything, ready for the second round.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(Duration.ofSeconds(1));

        menu(activity, "Первый", R.string.btn_change_password);
        // Five wrong tries in a row, each still reported as a wrong password.
        for (int i = 0; i < 5; i++) assertEquals(wrong, enterPassword(activity, "wrong"));
        // After the fifth failure even the correct password is refused with the blocked message.
        assertEquals(activity.getString(R.string.error_input_password_submission_blocked), enterPassword(activity, "secret12"));
        // A blocked key keeps the user on the password screen.
        assertTrue(FragmentSystem.getCurrentFragment() instanceof EnterPwdFragment);
    }

    /**
     * Stores a key and its protection record as the key import does. The key is for offline use:
     * push registration at start (J3) would otherwise ask for a locked key's password first.
     */
    private String store(String user, String name, String password, MyEnums.KeyProtectionType type) {
        KeyServer.KeyOptions offline = new KeyServer.KeyOptions();
        offline.interactionUrl = false;
        KeyServer.IssuedKey issued = server.issueKey(user, offline);
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The SDK's store call must return 0, and the protection record is then added under the
        // same name, as the app's screens later look it up by name.
        assertEquals(0, app.getPayControl().importFromQRValue(issued.qr).store(name, password));
        app.getSharedSystem().addProtectionItem(new ProtectionItem(name, type));
        return issued.keyId;
    }

    /** Types the password on the password screen and returns the text of the snackbar that follows, or null. */
    private String enterPassword(MainActivity activity, String password) {
        View decor = activity.getWindow().getDecorView();
        // First waits up to 30 × 200 ms = 6 s for the last snackbar to go, so the previous
        // attempt's message is not read as this one.
        for (int i = 0; i < 30 && snack(decor) != null; i++) AppDriver.idle(Duration.ofMillis(200));
        // Uses the current fragment's view, so the password screen must be the current screen.
        View screen = FragmentSystem.getCurrentFragment().getView();
        ((EditText) screen.findViewById(R.id.et_enter_pwd)).setText(password);
        screen.findViewById(R.id.btn_continue).performClick();
        // Then waits up to another 6 s for a new snackbar; if none appears, the result is null.
        for (int i = 0; i < 30 && snack(decor) == null; i++) AppDriver.idle(Duration.ofMillis(200));
        return snack(decor);
    }

    /** The text of the snackbar under the view, or null. */
    private static String snack(View view) {
        // Matches the Material snackbar's own text view by id; the search is depth-first and stops
        // at the first hit.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) return ((TextView) view).getText().toString();
        String found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && found == null; i++) found = snack(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Taps the view under root that shows the text. */
    private static void tap(View root, String text) {
        // Unlike a first-match search, this clicks every view with the text, visible or not, and
        // keeps searching after a click.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tap(((ViewGroup) root).getChildAt(i), text);
        }
    }

    private MainActivity start() {
        // Launches with no intent, accepts the start-up dialog, then waits for start-up background
        // work before the test uses the screens.
        MainActivity activity = AppDriver.launch(null);
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idle(Duration.ofSeconds(1));
        AppDriver.awaitBackgroundWork(activity);
        return activity;
    }

    private void openKeys(MainActivity activity) {
        RecyclerView drawer = activity.findViewById(R.id.lv_navigation_drawer);
        // Child 2 is the third laid-out row of the drawer, which opens the Keys screen that the
        // listview lookups need.
        drawer.getChildAt(2).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    /** Opens the key row's menu and taps the item with the given title. */
    private void menu(MainActivity activity, String keyName, int item) {
        ViewGroup list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched on the exact key name; every matching row has its menu button
            // clicked.
            if (keyName.equals(((TextView) row.findViewById(R.id.listitem_key_name)).getText().toString())) {
                row.findViewById(R.id.listitem_key_menu).performClick();
            }
        }
        AppDriver.idle(Duration.ofSeconds(1));
        // The menu shows as a dialog with its own listview of items.
        ViewGroup items = AppDriver.shownDialog().findViewById(R.id.listview);
        String title = activity.getString(item);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Clicks each item whose texts contain the resolved title.
            if (AppDriver.texts(items.getChildAt(i)).contains(title)) items.getChildAt(i).performClick();
        }
        AppDriver.frames(AppDriver.shownDialog().getWindow().getDecorView());
    }
}
