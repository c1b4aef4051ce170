package ru.zaltevio.mydss;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaltevio.mydss.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Start-up: splash, main screen and the security checks (J1, J2). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Test
    public void newInstallShowsScanInvitationAndAntivirusDialog() {
        MainActivity activity = AppDriver.launch(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_keys_empty).getVisibility());
        Dialog dialog = AppDriver.shownDialog();
        assertNotNull(dialog);
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView())
                .contains(activity.getString(R.string.error_antivirus_not_detected)));
    }
}
