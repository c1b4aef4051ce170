package ru.zaltevio.mydss;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.zaltevio.mydss.activities.MainActivity;

/**
 * The README's start command, not a test (Surefire's default run leaves it out): launches the app
 * from SplashActivity as a phone's launcher would, takes MainActivity through its start, then
 * writes the screen to target/screen.png and prints the texts on it, dialogs included.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppDriver.launch(null);
        AppDriver.screenshot(activity, "target/screen.png");
        System.out.println("Screen (target/screen.png):");
        for (String text : AppDriver.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = AppDriver.shownDialog();
        if (dialog != null) {
            System.out.println("Dialog:");
            for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
