/*
 * Shows a splash layout for one second, then opens the main fragment and runs the activity's app
 * check. A Timer fires after TIME milliseconds on its own thread and only posts an empty message.
 * The Handler receives it on the looper of the thread that created it, so startMainScreen runs
 * there rather than on the timer thread.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class SplashFragment extends CPFragment {
    /**
     * Delay in milliseconds before the main screen opens.
     */
    public static final int TIME = 1000;
    private Timer timer = new Timer();

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        timer.schedule(task, TIME);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; any message, whatever its
     * code, leads to startMainScreen.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            startMainScreen();
        }
    };

    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
        }
    };

    public void startMainScreen() {
        // The main fragment opens first, then checkingApp runs on the activity.
        FragmentSystem.openMainFragment(getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Visible);
        getMainActivity().checkingApp();
    }

    @Override
    public void onDestroy() {
        // The timer's thread ends, and a pending open no longer comes after the fragment is gone.
        timer.cancel();
        handler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_splash);
        setLogTag(SplashFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        // Hides the toolbar while the splash is shown.
        MainActivity.getActivity().visibilityToolbar(View.GONE);
    }

    @Override
    protected void pause() {

    }

    @Override
    protected void click(View view) {

    }

    @Override
    public boolean close() {
        return true;
    }
}
