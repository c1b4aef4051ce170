/*
 * Holds app-wide state for the process: onCreate records the running instance for the static
 * getApplication, then builds the SharedSystem and ThemeHelper that activities reach through the
 * getters, and sets PayControl logging. The static visibility flag is written by activities as
 * they resume and pause.
 */
package ru.zaltevio.mydss;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.safetech.paycontrol.sdk.PayControlApplication;

import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;

/**
 * Главное приложение
 */


public class MyApplication extends PayControlApplication {
    /**
     * Set true in ZalteVioActivity.onResume and false in its onPause, so it says whether one of
     * those activities is in the foreground.
     */
    private static boolean isVisible = false;
    /**
     * Null until onCreate runs; getApplication returns this.
     */
    private static MyApplication application;

    private SharedSystem sharedSystem;
    private ThemeHelper themeHelper;

    public static boolean isVisible() {
        return isVisible;
    }

    public static void setIsVisible(boolean isVisible) {
        MyApplication.isVisible = isVisible;
    }

    public static MyApplication getApplication() {
        return application;
    }

    public SharedSystem getSharedSystem() {
        return sharedSystem;
    }

    public ThemeHelper getThemeHelper() {
        return themeHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        sharedSystem = new SharedSystem(this);
        getPayControl().setLogging(1);

        themeHelper = new ThemeHelper(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes kept in secondary dex files can be loaded.
        MultiDex.install(this);
    }
}
