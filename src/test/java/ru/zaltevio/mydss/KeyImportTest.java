/*
 * Robolectric tests add keys by scanning their QR code, with each key issued by a fresh KeyServer
 * through KeyOptions. The options set the password policy, a split second part, the fingerprint
 * flag and interactions. scanKey launches MainActivity, accepts the start-up dialog, taps Scan and
 * feeds the QR in. The tests then fill the second-part, name and password fields with type, press
 * with tap and tapText, and wait for messages with waitText. keys() reads back what the SDK
 * stored, and getSharedSystem gives each name's protection record. Every helper uses the activity
 * field that scanKey sets, so scanKey must come first.
 */
package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.MyEnums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a key from its QR: second part, name, protection, registration with its server (J4, J5). */
@RunWith(RobolectricTestRunner.class)
public class KeyImportTest {
    private KeyServer server;
    /**
     * Assigned only by scanKey; every helper below reads it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new key server for each test, so issued keys, revocations and registrations never
        // carry over between tests.
        server = new KeyServer(0).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A password key from the main screen's scan, then another user's key from the Keys screen's Add. */
    @Test
    public void twoKeysAreNamedRegisteredAndStoredInOneRun() {
        KeyServer.KeyOptions o = new KeyServer.KeyOptions();
        // Policy 1 and a device with no fingerprint sensor lead to the password screen straight
        // after the name, as the comment below notes.
        o.passwordPolicy = 1;
        o.withFingerPrint = true;
        // The issued key carries its QR text and the key id the test checks after storage.
        KeyServer.IssuedKey issued = server.issueKey("u1", o);
        scanKey(issued.qr);

        type(R.id.et_enter_name, "Мой банк");
        tap(R.id.btn_continue);
        // Policy 1 and no fingerprint sensor: the password screen comes straight away.
        type(R.id.et_enter_pwd, "secret1");
        type(R.id.et_enter_repeat_pwd, "secret1");
        tap(R.id.btn_continue);

        waitText("Ключ сохранён");
        // The success screen shows the name just entered.
        assertTrue(screen().contains("Мой банк"));
        List<KeyInfo> keys = keys();
        assertEquals(1, keys.size());
        assertEquals("Мой банк", keys.get(0).getKeyName());
        assertEquals(issued.keyId, keys.get(0).getKeyID());
        // Registration must have reached the server exactly once for u1.
        assertEquals(1, server.getRegisteredFingerprints("u1").size());

        tap(R.id.btn_close);
        ((ViewGroup) activity.findViewById(R.id.lv_navigation_drawer)).getChildAt(2).performClick();
        tap(R.id.btn_add);
        AppDriver.scan(server.issueKey("u2").qr);
        // The name field starts empty for the second key and is not left over from the first.
        assertEquals("", ((TextView) shown(R.id.et_enter_name)).getText().toString());
        type(R.id.et_enter_name, "Вклад");
        tap(R.id.btn_continue);
        // Item 0 of the protection choices; the final assertion shows it stores the key as
        // LockOpen.
        tapText(activity.getResources().getStringArray(R.array.array_protection_choose)[0]);
        waitText("Ключ сохранён");
        List<String> names = new ArrayList<>();
        for (KeyInfo key : keys()) names.add(key.getKeyName());
        assertEquals(new HashSet<>(Arrays.asList("Мой банк", "Вклад")), new HashSet<>(names));
        // The password key from the first part is recorded as LockClosed and the second key as
        // LockOpen, each under its own name.
        assertEquals(MyEnums.KeyProtectionType.LockClosed, activity.getSharedSystem().findProtectionItem("Мой банк").getType());
        assertEquals(MyEnums.KeyProtectionType.LockOpen, activity.getSharedSystem().findProtectionItem("Вклад").getType());
    }

    @Test
    public void secondPartMustBeGivenAndFit() {
        KeyServer.KeyOptions o = new KeyServer.KeyOptions();
        // With split set, the QR holds only part of the key and the rest must be typed as
        // secondPart.
        o.split = true;
        KeyServer.IssuedKey issued = server.issueKey("u1", o);
        scanKey(issued.qr);

        // Whitespace only counts as empty input.
        type(R.id.et_enter_part_key, "  ");
        tap(R.id.btn_continue);
        waitText(activity.getString(R.string.error_input_part_key_empty));
        // Replaces the last character with one that surely differs: a part ending in "0" gets "1",
        // any other ending gets "0". For example "ab70" becomes "ab71", which must fail the
        // checksum.
        String last = issued.secondPart.endsWith("0") ? "1" : "0";
        type(R.id.et_enter_part_key, issued.secondPart.substring(0, issued.secondPart.length() - 1) + last);
        tap(R.id.btn_continue);
        waitText(new PCError(PCError.CHECKSUM).getMessage());
        type(R.id.et_enter_part_key, issued.secondPart);
        tap(R.id.btn_continue);
        // The correct part moves on to the name screen.
        shown(R.id.et_enter_name);
    }

    @Test
    public void nameMustBeFilledAndFree() {
        scanKey(server.issueKey("u1").qr);
        // A key named "Банк" already exists, stored directly for another user.
        AppDriver.storeKey(server, "u2", "Банк", "11111111");

        type(R.id.et_enter_name, "  ");
        tap(R.id.btn_continue);
        waitText(new PCError(PCError.EMPTY_NAME).getMessage());
        // Differs from the stored name only in letter case, yet it must be refused as taken.
        type(R.id.et_enter_name, "банк");
        tap(R.id.btn_continue);
        waitText(new PCError(PCError.NAME_EXISTS).getMessage());
        assertTrue(shown(R.id.et_enter_name).isShown());
        // Only the key stored before the scan exists; the refused import stored nothing.
        assertEquals(1, keys().size());
    }

    @Test
    public void passwordMustFollowPolicyAndBeRepeated() {
        KeyServer.KeyOptions o = new KeyServer.KeyOptions();
        // Under policy 3, the all-lowercase "abcdefgh" must be refused, while "Abcdefg1" passes
        // the policy and fails only because its repeat differs.
        o.passwordPolicy = 3;
        scanKey(server.issueKey("u1", o).qr);
        type(R.id.et_enter_name, "Банк");
        tap(R.id.btn_continue);

        type(R.id.et_enter_pwd, "abcdefgh");
        type(R.id.et_enter_repeat_pwd, "abcdefgh");
        tap(R.id.btn_continue);
        TextView hint = (TextView) shown(R.id.txt_error_pwd);
        assertEquals(activity.getString(R.string.txt_password_error_policy_3), hint.getText().toString());
        // The policy hint turns red on a refused password.
        assertEquals(activity.getColor(R.color.color_red), hint.getCurrentTextColor());
        type(R.id.et_enter_pwd, "Abcdefg1");
        type(R.id.et_enter_repeat_pwd, "Abcdefg2");
        tap(R.id.btn_continue);
        waitText(activity.getString(R.string.error_input_password_not_match));
        assertTrue(shown(R.id.et_enter_pwd).isShown());
        // No key is stored while the password step fails.
        assertEquals(0, keys().size());
    }

    @Test
    public void fingerprintProtectsTheKey() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's fingerprint shadow gets detected hardware and one enrolled fingerprint,
        // and the keyguard is marked secure, so fingerprint protection can be offered.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        scanKey(server.issueKey("u1").qr);
        type(R.id.et_enter_name, "Банк");
        tap(R.id.btn_continue);

        // Protection choice 2, which the final assertion ties to the Fingerprint type.
        tapText(activity.getResources().getStringArray(R.array.array_protection_choose)[2]);
        // Simulates a successful fingerprint read for the pending authentication.
        sensor.authenticationSucceeds();
        waitText("Ключ сохранён");
        assertEquals(1, keys().size());
        assertEquals(MyEnums.KeyProtectionType.Fingerprint, activity.getSharedSystem().findProtectionItem("Банк").getType());
    }

    @Test
    public void refusedRegistrationShowsNotYourKey() {
        KeyServer.KeyOptions o = new KeyServer.KeyOptions();
        o.passwordPolicy = 1;
        o.withFingerPrint = true;
        KeyServer.IssuedKey issued = server.issueKey("u1", o);
        scanKey(issued.qr);
        type(R.id.et_enter_name, "Банк");
        tap(R.id.btn_continue);
        type(R.id.et_enter_pwd, "secret1");
        type(R.id.et_enter_repeat_pwd, "secret1");
        // The key is revoked on the server after the screens are filled but before the final
        // Continue, so registration is refused at the last step.
        server.revokeKey(issued.keyId);
        tap(R.id.btn_continue);

        waitText(activity.getString(R.string.msg_erorr_key_invalid));
        assertEquals(0, keys().size());
        tap(R.id.btn_error_done);
        // After the error is dismissed, the main screen shows the no-keys layout because nothing
        // was stored.
        shown(R.id.layout_keys_empty);
    }

    private void scanKey(String qr) {
        activity = AppDriver.launch(null);
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Start-up background work must finish before Scan is tapped, and again after the scan
        // before the next screen is used.
        AppDriver.awaitBackgroundWork(activity);
        tap(R.id.btn_scan);
        AppDriver.scan(qr);
        AppDriver.awaitBackgroundWork(activity);
    }

    private View shown(int id) {
        // isShown needs the view and all its ancestors to be visible in an attached window, so
        // views on hidden screens never match.
        AppDriver.waitFor(() -> {
            View v = activity.findViewById(id);
            return v != null && v.isShown();
        });
        return activity.findViewById(id);
    }

    private void tap(int id) {
        shown(id).performClick();
        // One idle second after each tap lets the screen change or request it started run.
        AppDriver.idle(java.time.Duration.ofSeconds(1));
    }

    private void type(int id, String text) {
        ((TextView) shown(id)).setText(text);
    }

    private void tapText(String text) {
        // Waits until a visible view with exactly this text exists, then searches again to click
        // it.
        AppDriver.waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        find(activity.getWindow().getDecorView(), text).performClick();
        AppDriver.idle(java.time.Duration.ofSeconds(1));
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped as a whole, so a match inside them is never returned.
        if (!view.isShown()) return null;
        // contentEquals compares the characters of any CharSequence, so styled text still matches
        // plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first match wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<String> screen() {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    private void waitText(String text) {
        AppDriver.waitFor(() -> screen().contains(text));
    }

    /**
     * Holds whatever the SDK's success callback added by the time listKeys returns; an error
     * leaves the list empty.
     */
    private List<KeyInfo> keys() {
        List<KeyInfo> out = new ArrayList<>();
        activity.getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                for (KeyInfo k : keyInfos) out.add(k);
            }

            @Override
            public void error(PCError pcError) {
            }
        });
        return out;
    }
}
