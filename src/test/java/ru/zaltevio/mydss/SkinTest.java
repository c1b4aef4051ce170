package ru.zaltevio.mydss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.safetech.paycontrol.sdk.PushNotificationData;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.SharedSystem;

import static org.junit.Assert.assertEquals;

/** A bank's skin, downloaded from the key's server and applied by tag (J15). */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    private static final int SKIN_BG = 0xFF123456;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KeyServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Serves a skin for the systemId "demo": a background colour, a status colour and a 3x2 image. */
    private void serveSkin() throws Exception {
        File skins = folder.newFolder("skins");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(skins, "demo.zip")))) {
            zip.putNextEntry(new ZipEntry("skin/skin.json"));
            zip.write(("{\"colors\":[{\"tag\":\"_background\",\"color\":\"#123456\"}],"
                    + "\"fonts\":[{\"tag\":\"_status_font\",\"color\":\"#654321\"}],"
                    + "\"images\":[{\"tag\":\"_img_approve\",\"url\":\"a.png\"}]}").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("skin/a.png"));
            ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        server = new KeyServer(0, skins).start();
    }

    private static MainActivity launchPastAntivirus() {
        MainActivity activity = AppDriver.launch(null);
        ((AlertDialog) AppDriver.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void storedKeyTakesItsBankSkinAtStart() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        serveSkin();
        AppDriver.storeKey(server, "user1", "Банк", "11111111");
        // A returning user: the push token is stored, so the start-up registers and then fetches skins.
        SharedSystem shared = MyApplication.getApplication().getSharedSystem();
        shared.setCurrentPushServiceType(PushNotificationData.ServiceType.HMS);
        shared.setCurrentDeviceToken("token1");

        MainActivity activity = launchPastAntivirus();
        View main = activity.findViewById(R.id.layout_main);
        AppDriver.waitFor(() -> main.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) main.getBackground()).getColor() == SKIN_BG);
        AppDriver.idle(java.time.Duration.ofSeconds(1));

        Drawable image = ((ImageView) main.findViewWithTag("_img_approve")).getDrawable();
        assertEquals(3, ((BitmapDrawable) image).getBitmap().getWidth());
    }
}
