/*
 * Shows the splash layout for one second, then opens MainActivity and finishes. A Timer fires
 * after TIME milliseconds on its own thread and only sends an empty message; the handler receives
 * it on the main thread and starts MainActivity, passing whether the launch intent was a push.
 * Back is swallowed so the wait cannot be cut short, and a non-default theme is applied once the
 * layout is in place.
 */
package ru.zaltevio.mydss.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

/**
 * Стартовая заставка
 */

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before MainActivity starts.
     */
    public static final int TIME = 1000;

    private MyEnums.Type type;
    private Timer timer = new Timer();
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            startMainActivity();
        }
    };
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };
    private boolean isPush;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogSystem.e("Splash", "start");

        // The type comes from an integer string resource; a tablet may rotate, any other type is
        // fixed to portrait.
        type = MyEnums.convertIntToType(Integer.parseInt(getString(R.string.type)));
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.layout_splash);
        isPush = Utils.parseIntent(getIntent());
        timer.schedule(task, TIME);

        applyTheme();
    }

    public boolean isTablet() {
        return type == MyEnums.Type.Tablet;
    }

    public void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Constants.INTENT_DATA, isPush);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The timer's thread ends, and a pending start no longer comes after the splash is gone.
        timer.cancel();
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isTablet()) {
            // Only tablets can rotate, so only they inflate the layout again for the new
            // configuration.
            setContentView(R.layout.layout_splash);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ThemeHelper getThemeHelper() { return ((MyApplication) getApplication()).getThemeHelper(); }

    public void applyTheme() {
        // Under the default theme nothing is applied.
        if (getThemeHelper().isDefaultTheme()) return;
        getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), findViewById(android.R.id.content), getWindow(), false, true);
    }
}
