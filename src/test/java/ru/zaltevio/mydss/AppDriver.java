package ru.zaltevio.mydss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.safetech.paycontrol.sdk.PCKey;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.activities.SplashActivity;
import ru.zaltevio.mydss.server.KeyServer;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric the way a phone does: the launcher starts SplashActivity, its
 * timer starts MainActivity, and the splash fragment's timer opens the main screen and the checks.
 * Shared by the README's start command and the tests.
 */
public final class AppDriver {
    private AppDriver() {
    }

    /** Launches SplashActivity with the given intent (null for the launcher's) and returns the MainActivity it starts. */
    public static MainActivity launch(Intent launchIntent) {
        // Frames wait for the clock, so the endless laser animation cannot keep the looper busy.
        ShadowChoreographer.setPaused(true);
        // Android starts the app's content providers with the process; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.zaltevio.mydss.firebaseinitprovider");
        Intent intent = launchIntent != null ? launchIntent : new Intent(Intent.ACTION_MAIN);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // SplashActivity and SplashFragment wait on java.util.Timer threads, in real time.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        waitFor(() -> FragmentSystem.getMainFragment() != null);
        idle(Duration.ofSeconds(1));
        return activity;
    }

    /** Runs the main looper, letting the given time pass for delayed messages. */
    public static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds: network answers and timers come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The clock moves too: a frame's sync barrier holds the queue until its vsync time.
            idle(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits for the work that the app runs on other threads: the push token of the start (stored
     * once the start-up checks are accepted), key registrations and skin downloads. No thread then
     * runs the app's code and the main looper has nothing due, so snackbars of that work no longer
     * replace those of the next steps.
     */
    public static void awaitBackgroundWork(MainActivity activity) {
        waitFor(() -> activity.getSharedSystem().getCurrentDeviceToken() != null && !appCodeRunning()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static boolean appCodeRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("com.safetech.") || name.startsWith("ru.zaltevio.mydss.")
                        && !name.startsWith(KeyServer.class.getPackage().getName())) return true;
            }
        }
        return false;
    }

    /** Runs the view animations under root as frames would: Robolectric draws nothing, so they would never end. */
    public static void frames(View root) {
        for (int i = 0; i < 10; i++) {
            step(root);
            idle(Duration.ofMillis(50));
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

    /** The texts of the shown views under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Stores a key that the server issues for the user, as the key import would, and returns its key id. */
    public static String storeKey(KeyServer server, String userId, String name, String password) {
        KeyServer.IssuedKey issued = server.issueKey(userId);
        PCKey key = ((MyApplication) RuntimeEnvironment.getApplication()).getPayControl().importFromQRValue(issued.qr);
        if (key.store(name, password) != 0) throw new AssertionError("key not stored");
        return issued.keyId;
    }

    /** Types the text into the QR scanner's screen and reports it, as a scan would. */
    public static void scan(String qrText) {
        AlertDialog scanner = (AlertDialog) shownDialog();
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(qrText);
        scanner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofSeconds(1));
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the alert dialog on top, as a user would, and lets a second pass. */
    public static void press(int button) {
        ((AlertDialog) shownDialog()).getButton(button).performClick();
        idle(Duration.ofSeconds(1));
    }

    /** The dialog on top, or null. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Draws the activity at a phone size, with the dialog on top if one shows, into a PNG file. */
    public static void screenshot(Activity activity, String file) throws Exception {
        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Robolectric draws no frames, so view animations (the main screen's fade-in, the laser)
        // have not run: draw two seconds of frames first, each at its time, as a display would.
        View root = activity.getWindow().getDecorView();
        for (int frame = 0; frame <= 20; frame++) {
            if (frame > 0) idle(Duration.ofMillis(100));
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            draw(root, canvas, width, height);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            canvas.save();
            canvas.translate(width / 20f, (height - decor.getMeasuredHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
}
