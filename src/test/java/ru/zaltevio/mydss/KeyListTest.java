package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.MyEnums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The key list and the key menu: rename, change protection, delete (J6 to J9). */
@RunWith(RobolectricTestRunner.class)
public class KeyListTest {
    private KeyServer server;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new KeyServer(0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsKeysAndRenamesOneThroughItsMenu() {
        store("u1", "Первый", "11111111", MyEnums.KeyProtectionType.LockOpen);
        store("u2", "Второй", "11111111", MyEnums.KeyProtectionType.LockOpen);
        MainActivity activity = start();
        openKeys(activity);
        List<String> list = AppDriver.texts(activity.findViewById(R.id.listview));
        assertTrue(list.toString(), list.contains("Первый") && list.contains("Второй") && list.contains("Действует до 31.12.2030"));

        menu(activity, "Второй", R.string.btn_rename);
        Dialog d = AppDriver.shownDialog();
        ((EditText) d.findViewById(R.id.et_dialog_value)).setText("Рабочий");
        d.findViewById(R.id.btn_dialog_positive).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
        list = AppDriver.texts(activity.findViewById(R.id.listview));
        assertTrue(list.toString(), list.contains("Рабочий") && !list.contains("Второй"));
    }

    private void store(String user, String name, String password, MyEnums.KeyProtectionType type) {
        AppDriver.storeKey(server, user, name, password);
        ((MyApplication) RuntimeEnvironment.getApplication()).getSharedSystem().addProtectionItem(new ProtectionItem(name, type));
    }

    private MainActivity start() {
        MainActivity activity = AppDriver.launch(null);
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(Duration.ofSeconds(2));
        return activity;
    }

    private void openKeys(MainActivity activity) {
        RecyclerView drawer = activity.findViewById(R.id.lv_navigation_drawer);
        drawer.getChildAt(2).performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    /** Opens the key row's menu and taps the item with the given title. */
    private void menu(MainActivity activity, String keyName, int item) {
        ViewGroup list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (keyName.equals(((TextView) row.findViewById(R.id.listitem_key_name)).getText().toString())) {
                row.findViewById(R.id.listitem_key_menu).performClick();
            }
        }
        AppDriver.idle(Duration.ofSeconds(1));
        ViewGroup items = AppDriver.shownDialog().findViewById(R.id.listview);
        String title = activity.getString(item);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppDriver.texts(items.getChildAt(i)).contains(title)) items.getChildAt(i).performClick();
        }
        frames(AppDriver.shownDialog().getWindow().getDecorView());
    }

    /** Runs the view animations under root as frames would: Robolectric draws nothing, so they would never end. */
    private static void frames(View root) {
        for (int i = 0; i < 10; i++) {
            step(root);
            AppDriver.idle(Duration.ofMillis(50));
        }
    }

    private static void step(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) step(((ViewGroup) view).getChildAt(i));
        }
    }
}
