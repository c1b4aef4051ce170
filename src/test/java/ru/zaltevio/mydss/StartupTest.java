/*
 * Robolectric tests of MainActivity's start-up. They cover the security dialogs on a fresh
 * install, a rooted device, installed remote-control or antivirus apps, Back on the main screen,
 * and the drawer's rows. Each test may first fake an installed package with install, or store a
 * key on a KeyServer, then launches through AppDriver.launch and checks the dialogs, layout
 * visibility and the active fragment. The helpers back, frames and menuRow idle the looper after
 * acting, so the UI has settled before the next assertion. menuRow and navigationIcon are
 * package-visible.
 */
package ru.zaltevio.mydss;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.PayControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up: splash, main screen and the security checks (J1, J2), the drawer and Back (J18). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * Only the drawer test starts a server, so tearDown checks for null.
     */
    private KeyServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void newInstallShowsScanInvitationAndAntivirusDialog() {
        // A fresh install has no keys and no antivirus package, so the empty-keys layout shows
        // together with the antivirus warning.
        MainActivity activity = AppDriver.launch(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
        Dialog dialog = AppDriver.shownDialog();
        assertNotNull(dialog);
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView())
                .contains(activity.getString(R.string.error_antivirus_not_detected)));
    }

    /** A rooted device: the SDK's check answers true (the device's su file cannot be made here). */
    @Implements(PayControl.class)
    public static class RootedDevice {
        @Implementation
        protected boolean isRooted() {
            return true;
        }
    }

    @Test
    @Config(shadows = RootedDevice.class)
    public void rootRefusedBlocksTheApp() {
        MainActivity activity = AppDriver.launch(null);
        assertTrue(texts(AppDriver.shownDialog()).contains(activity.getString(R.string.error_description_root_detected)));

        // Refusing the root dialog blocks the app. The blocked layout replaces the key list and
        // leaves no dialog open.
        AppDriver.press(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_app_blocked).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
        assertEquals(activity.getString(R.string.error_main_root_detected),
                ((TextView) activity.findViewById(R.id.txt_app_blocked)).getText().toString());
        assertNull(AppDriver.shownDialog());
    }

    @Test
    public void installedRemoteControlAppIsListedThenAccepted() {
        install("com.anydesk.anydeskandroid", null);
        MainActivity activity = AppDriver.launch(null);
        // The second text of the dialog is its message, which lists the app as "1. <label> -
        // <package>".
        String message = texts(AppDriver.shownDialog()).get(1);
        assertTrue(message, message.contains("1. ") && message.contains(" - com.anydesk.anydeskandroid"));

        // Accepting the list moves on to the next check, which is the antivirus warning.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(texts(AppDriver.shownDialog()).contains(activity.getString(R.string.error_antivirus_not_detected)));
    }

    @Test
    public void installedAntivirusGivesNoDialog() {
        // The com.kms.free package with the INTERNET permission counts as an antivirus, so no
        // dialog shows.
        install("com.kms.free", new String[]{"android.permission.INTERNET"});
        MainActivity activity = AppDriver.launch(null);

        assertNull(AppDriver.shownDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
    }

    @Test
    public void backOnMainScreenWarnsFirstThenLeaves() {
        MainActivity activity = AppDriver.launch(null);
        // The antivirus dialog is closed first so that Back reaches the activity.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        back(activity);
        assertEquals(activity.getString(R.string.msg_back_application), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second Back within the same run finishes the activity.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerRowsOpenConfirmationScannerAndKeys() throws Exception {
        server = new KeyServer(0).start();
        AppDriver.storeKey(server, "u1", "Рабочий", "11111111");
        MainActivity activity = AppDriver.launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_exist).getVisibility());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // The drawer opens only as frames are drawn, so frames runs before each check of its
        // state.
        navigationIcon(activity).performClick();
        frames(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back(activity);
        frames(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Row 0 opens transaction confirmation, and Back from there returns to the main fragment.
        menuRow(activity, 0);
        assertTrue(FragmentSystem.isFragmentActive(FragmentSystem.getConfirmTransactionsFragment()));
        back(activity);
        assertTrue(FragmentSystem.isFragmentActive(FragmentSystem.getMainFragment()));

        menuRow(activity, 1);
        assertTrue(texts(AppDriver.shownDialog()).contains(activity.getString(R.string.txt_start_camera)));
        // The camera prompt is dismissed so that it does not cover the next tap.
        AppDriver.shownDialog().dismiss();

        menuRow(activity, 2);
        assertTrue(FragmentSystem.isFragmentActive(FragmentSystem.getKeysFragment()));
        assertTrue(AppDriver.texts(activity.findViewById(R.id.main_layout)).contains("Рабочий"));
    }

    /** Draws a second of frames, as a display would: the drawer slides only as it is drawn. */
    private static void frames(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 frames 50 ms apart add up to one second.
        for (int frame = 0; frame < 20; frame++) {
            root.draw(canvas);
            AppDriver.idle(Duration.ofMillis(50));
        }
    }

    /** Taps a row of the drawer's menu. */
    static void menuRow(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.lv_navigation_drawer);
        // A layout asked for at the end of the last step waits for the next frame.
        AppDriver.idle(Duration.ofMillis(100));
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, which would
        // throw here.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    /** The toolbar's navigation button (drawer toggle or back arrow). */
    static ImageButton navigationIcon(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation button.
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    private static void back(MainActivity activity) {
        // A key press is a DOWN event followed by an UP event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle(Duration.ofSeconds(1));
    }


    private static java.util.List<String> texts(Dialog dialog) {
        return AppDriver.texts(dialog.getWindow().getDecorView());
    }

    private static void install(String packageName, String[] permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // After this, the package manager's queries list the package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
