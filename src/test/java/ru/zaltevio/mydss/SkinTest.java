/*
 * Robolectric tests of a bank skin, a zip that the local KeyServer serves for the systemId "demo".
 * They check that the skin recolours the main screen and the status text and replaces a tagged
 * image, that deleting the key removes it, that an unreachable server does not block the next key,
 * and that without a zip the default look stays. setUp starts a KeyServer on a fresh "skins"
 * folder. serveSkin may then write demo.zip, and start stores a key and launches MainActivity.
 * tearDown stops the server and resets ShadowPausedAsyncTask.
 */
package ru.zaltevio.mydss;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.PushNotificationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.SharedSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A bank's skin, downloaded from the key's server and applied by tag (J15). */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    /**
     * This is #123456 from serveSkin's "_background" entry with the alpha byte set. ColorDrawable
     * colours carry the alpha, so a comparison without 0xFF would never match.
     */
    private static final int SKIN_BG = 0xFF123456;
    /**
     * This is #654321 from the "_status_font" entry, with full alpha for the same reason.
     */
    private static final int SKIN_STATUS = 0xFF654321;

    /**
     * The folder is new for each test and deleted after it, so a demo.zip written in one test
     * cannot be served in missingSkinLeavesTheDefaultLook.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KeyServer server;
    private File skins;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        skins = folder.newFolder("skins");
        server = new KeyServer(0, skins).start();
    }

    @After
    public void tearDown() {
        server.stop();
        // reset clears the executor that statusTextTakesItsSkinColour overrides, so later tests
        // run their AsyncTasks normally again.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void storedKeyTakesItsBankSkinAtStart() throws Exception {
        serveSkin();
        start();

        View main = activity.findViewById(R.id.layout_main);
        // The skin arrives in the background after start-up, so the test polls. background gives 0
        // for any non-colour background, which never equals SKIN_BG.
        AppDriver.waitFor(() -> background(main) == SKIN_BG);
        ImageView image = main.findViewWithTag("_img_approve");
        // A width of 3 matches the 3x2 PNG in serveSkin, which shows that the tagged view took the
        // skin's image.
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void statusTextTakesItsSkinColour() throws Exception {
        serveSkin();
        // The skin's download is held until the error screen with the status text shows.
        List<Runnable> held = new ArrayList<>();
        // From here each AsyncTask's runnable is collected in held instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start();
        // The wait ends once the first task is queued, so the download exists but has not run.
        AppDriver.waitFor(() -> !held.isEmpty());

        // A key without an interaction URL ends on the screen that shows the device fingerprint.
        KeyServer.KeyOptions offline = new KeyServer.KeyOptions();
        offline.interactionUrl = false;
        openKeys();
        tap(activity.findViewById(R.id.btn_add));
        // AppDriver.scan feeds the QR of a freshly issued key for user2 into the scanner that
        // btn_add opened.
        AppDriver.scan(server.issueKey("user2", offline).qr);
        ((TextView) shown(R.id.et_enter_name)).setText("Второй");
        tap(shown(R.id.btn_continue));
        // This finds the protection row whose texts include "Без пароля" and taps its choose
        // button.
        tap(withText(activity.findViewById(R.id.listview), "Без пароля").findViewById(R.id.btn_choose_protection));
        TextView status = (TextView) shown(R.id.txt_error_fingerprint);

        // Only the first held task is released, and only now, so the skin lands while the status
        // text is already on screen. Any other held tasks never run.
        new Thread(held.remove(0)).start();
        AppDriver.waitFor(() -> status.getCurrentTextColor() == SKIN_STATUS);
    }

    @Test
    public void deletingTheKeyDropsItsSkin() throws Exception {
        serveSkin();
        start();
        // The coordinator's first child is checked because it must turn back to color_bg_keys once
        // the key is gone.
        View frame = ((ViewGroup) activity.findViewById(R.id.main_coordinator)).getChildAt(0);
        AppDriver.waitFor(() -> background(frame) == SKIN_BG);

        openKeys();
        ViewGroup list = activity.findViewById(R.id.listview);
        // The key's menu opens a dialog with a list; the test taps its remove row and then
        // confirms with the positive button.
        tap(list.getChildAt(0).findViewById(R.id.listitem_key_menu));
        tap(withText(AppDriver.shownDialog().findViewById(R.id.listview), activity.getString(R.string.btn_remove)));
        AppDriver.frames(AppDriver.shownDialog().getWindow().getDecorView());
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
        assertEquals(ContextCompat.getColor(activity, R.color.color_bg_keys), background(frame));
        // The skin's files live in filesDir/"demo", and deleting the only key must delete that
        // folder too.
        assertFalse(new File(activity.getFilesDir(), "demo").exists());
    }

    @Test
    public void skinOfAnUnreachableServerDoesNotHoldUpTheNextKeys() throws Exception {
        serveSkin();
        // The first key's server name cannot be resolved, as when the phone is offline.
        KeyServer.KeyOptions lost = new KeyServer.KeyOptions();
        lost.systemId = "lost";
        // ".invalid" is a reserved top-level domain that never resolves, so this key's skin fetch
        // fails.
        String qr = server.issueKey("user0", lost).qr.replace("127.0.0.1", "skins.invalid");
        // This key is stored through the SDK before start stores the "user1" key. The "demo"
        // folder can appear only if the failed fetch does not stop the next one.
        MyApplication.getApplication().getPayControl().importFromQRValue(qr).store("Старый", "11111111");
        start();
        AppDriver.waitFor(() -> new File(activity.getFilesDir(), "demo").exists());
    }

    @Test
    public void missingSkinLeavesTheDefaultLook() {
        // No serveSkin here, so the server has no demo.zip and the default background must stay.
        start();
        View main = activity.findViewById(R.id.layout_main);
        AppDriver.waitFor(() -> background(main) == ContextCompat.getColor(activity, R.color.color_bg_keys));
    }

    /** Serves a skin for the systemId "demo": a background and a status colour and a 3x2 image. */
    private void serveSkin() throws Exception {
        // skin.json lists colours, fonts and images by tag, and its image url "a.png" names the
        // entry placed beside it under "skin/".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(skins, "demo.zip")))) {
            zip.putNextEntry(new ZipEntry("skin/skin.json"));
            zip.write(("{\"colors\":[{\"tag\":\"_background\",\"color\":\"#123456\"}],"
                    + "\"fonts\":[{\"tag\":\"_status_font\",\"color\":\"#654321\"}],"
                    + "\"images\":[{\"tag\":\"_img_approve\",\"url\":\"a.png\"}]}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("skin/a.png"));
            // ImageIO.write does not close the stream it is given; the try-with-resources closes
            // the zip afterwards and finishes the archive.
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
    }

    /** A stored key of a returning user, whose push token is stored: the start-up registers it, then fetches skins. */
    private void start() {
        // This stores user1's key, named "Банк", with the password "11111111", on this test's
        // server.
        AppDriver.storeKey(server, "user1", "Банк", "11111111");
        SharedSystem shared = MyApplication.getApplication().getSharedSystem();
        shared.setCurrentPushServiceType(PushNotificationData.ServiceType.HMS);
        shared.setCurrentDeviceToken("token1");
        activity = AppDriver.launch(null);
        // This presses the positive button of the dialog that the launch leaves open.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
    }

    private void openKeys() {
        // The drawer's third row (index 2) opens the key list, as StartupTest's drawer test
        // checks.
        tap(((RecyclerView) activity.findViewById(R.id.lv_navigation_drawer)).getChildAt(2));
    }

    private static int background(View view) {
        // A null or non-colour background gives 0, transparent black, which no skin colour here
        // equals.
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    private View shown(int id) {
        // isShown also needs every ancestor to be visible, so the view counts only once its screen
        // is really up.
        AppDriver.waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    private static void tap(View view) {
        view.performClick();
        AppDriver.idle(Duration.ofSeconds(1));
    }

    /** The child of the list that shows the text. */
    private static View withText(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // On failure, the message lists every text in the list.
        throw new AssertionError("no " + text + " in " + AppDriver.texts(list));
    }
}
