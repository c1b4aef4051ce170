/*
 * Each test launches the app through AppDriver, accepts the dialog on top, then taps a drawer row
 * through StartupTest.menuRow: row 3 for About and row 4 for Feedback. About is checked by the URL
 * the web view last loaded and by the toolbar title, and its back arrow must bring back the main
 * fragment. Feedback is checked by the chooser intent it starts, which wraps a mailto SENDTO
 * intent.
 */
package ru.zaltevio.mydss;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's About and Feedback rows (J16, J17). */
@RunWith(RobolectricTestRunner.class)
public class AboutFeedbackTest {
    @Test
    public void aboutShowsTheAppPageAndBackArrowReturns() {
        MainActivity activity = start();

        StartupTest.menuRow(activity, 3);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/about.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(AppDriver.texts(activity.findViewById(R.id.toolbar)).contains(activity.getString(R.string.title_about)));

        StartupTest.navigationIcon(activity).performClick();
        // A second of looper time lets the back navigation's fragment work run before the main
        // fragment is checked.
        AppDriver.idle(Duration.ofSeconds(1));
        assertTrue(FragmentSystem.isFragmentActive(FragmentSystem.getMainFragment()));
    }

    @Test
    public void feedbackOpensMailChooserWithAppAddress() {
        MainActivity activity = start();

        StartupTest.menuRow(activity, 4);
        // Robolectric records started activities instead of running them, so the chooser is read
        // from the shadow's queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.txt_choose_mail_app), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail intent itself is carried in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the address, compared here with the app's
        // mail string resource.
        assertEquals(activity.getString(R.string.txt_mail_app), mail.getData().getSchemeSpecificPart());
    }

    private static MainActivity start() {
        MainActivity activity = AppDriver.launch(null);
        // press casts the dialog on top, so this throws if no dialog shows after launch.
        AppDriver.press(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }
}
