/*
 * Base for the app's screens, tying the activity lifecycle to shared services. onCreate first
 * calls setAttr, where a subclass can set its layout id and log tag, then sets that layout, calls
 * initInterface, registers for theme-load callbacks and applies the current theme; onDestroy
 * unregisters. Resume and pause update the global visibility flag, the paused state, the
 * FragmentSystem and PayControl, and call the subclass's updateUI or pause. On Android M and above
 * it schedules a network job and starts MyJobService shortly after start, stopping it again on
 * stop. Back and cancel actions end the activity with RESULT_CANCELED.
 */
package ru.zaltevio.mydss.activities;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.safetech.paycontrol.sdk.PayControl;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.AndroidVersionUtil;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.MyJobService;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.AppTheme;
import ru.zaltevio.mydss.utils.theme.ThemeHelper;
import ru.zaltevio.mydss.utils.theme.ThemeLoadListener;
import ru.zaltevio.mydss.utils.theme.skins.FontSkin;

public abstract class ZalteVioActivity extends AppCompatActivity implements ThemeLoadListener {

    private static ZalteVioActivity instance;

    private ComponentName mServiceComponent;
    /**
     * True between onPause and the next onResume; read through isPaused.
     */
    private boolean mPaused = false;
    /**
     * Passed to setContentView in onCreate, so it must be set through setContentLayoutId inside
     * setAttr, which runs before that call.
     */
    private int contentLayoutId = 0;
    private String logTag = "ZalteVioActivity";
    /**
     * Has no message handling of its own; it serves postDelayed in onStart and is handed out by
     * getHandler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    private MyEnums.Type type;

    public static ZalteVioActivity getActivity() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so the layout id and log tag a subclass sets are in place for setContentView
        // and the logs below.
        setAttr();

        logSignatureHashes();

        // getActivity() returns the most recently created instance, until onDestroy clears it.
        instance = this;
        // Integer.parseInt throws if the type resource is not a number; a tablet keeps free
        // rotation, other types are locked to portrait.
        type = MyEnums.convertIntToType(Integer.parseInt(getString(R.string.type)));
        setRequestedOrientation(isTablet() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        LogSystem.w(logTag, "onCreate()");
        setContentView(contentLayoutId);
        wasPortrait();
        // Runs after setContentView, so subclasses can look up views here.
        initInterface();

        // Registers for onLoadSuccess and removeThemeSuccess; onDestroy removes the listener
        // again.
        getThemeHelper().addLoadListener(this);
        applyTheme();

        if (AndroidVersionUtil.isGreaterThanM()) scheduleJob();
    }

    protected abstract void setAttr();

    protected abstract void initInterface();

    @Override
    protected void onDestroy() {
        getThemeHelper().removeLoadListener(this);
        super.onDestroy();
        // A newer activity may already have taken the field.
        if (instance == this) instance = null;
    }

    public void setStatusBarColor(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, colorId));
        }
    }

    public boolean isOnline() {
        // Starts true and only turns false when there is no active network or it is neither
        // connected nor connecting; an exception from the lookup leaves it true.
        boolean isOnline = true;
        try {
            NetworkInfo ni = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni == null || !ni.isConnectedOrConnecting()) {
                isOnline = false;
            }
        } catch (Exception e) {
        }
        return isOnline;
    }

    @Override
    protected void onStop() {
        if (AndroidVersionUtil.isGreaterThanM()) {
            Intent intent = new Intent(this, MyJobService.class);
            stopService(intent);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AndroidVersionUtil.isGreaterThanM()) {
            // The service starts 300 ms after onStart, unless onStop has come first; onStop stops
            // the same service.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
                    try {
                        Intent intent = new Intent(ZalteVioActivity.this, MyJobService.class);
                        startService(intent);
                    } catch (Exception e) {LogSystem.e("ZalteVioActivity", "Cannot start service", e);}
                }
            }, 300);
        }
    }

    private void scheduleJob() {
        mServiceComponent = new ComponentName(this, MyJobService.class);
        // Job id 0 with any network required; scheduling again with the same id replaces the
        // earlier job, so each onCreate leaves one such job.
        JobInfo.Builder builder = new JobInfo.Builder(0, mServiceComponent);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) jobScheduler.schedule(builder.build());
    }

    public PayControl getPayControl() {
        return ((MyApplication) getApplication()).getPayControl();
    }

    public ThemeHelper getThemeHelper() { return ((MyApplication) getApplication()).getThemeHelper(); }

    /**
     * onBackClick, onBackPressed and onCancel all end here, so a caller that started this screen
     * for a result gets RESULT_CANCELED.
     */
    protected void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onBackClick(View view) {
        cancel();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    public void onCancel(View view) {
        cancel();
    }
    public void setOrientation(int orientation) {
        LogSystem.e(getLogTag(), "setOrientation::orientation = " + orientation);
        setRequestedOrientation(orientation);
    }

    public boolean isTablet() {
        return type == MyEnums.Type.Tablet;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only tablets can rotate, so only they pass the change on to Utils and the subclass hook.
        if (isTablet()) {
            Utils.orientationChanged();
            orientationChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hook for subclasses, called on tablets after each configuration change.
     */
    protected void orientationChanged() {}

    public MyEnums.Type getType() {
        return type;
    }

    private void wasPortrait() {
    }

    private static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // The width is two hex digits per byte so leading zeros survive: a 20-byte SHA-1 digest
        // gives format %040X and always 40 uppercase characters, even when the first byte is 0.
        return String.format("%0" + (bytes.length << 1) + "X", bi);
    }

    /**
     * Returns one uppercase hex SHA-1 fingerprint per signing certificate of the package, in the
     * order the package manager lists them, or null when the context or its package manager is
     * null or any step throws.
     */
    public static String[] getCertificateFingerprint(Context context, String packageName) {
        String[] fingerprint;
        int i = 0;
        try {
            if (context != null && context.getPackageManager() != null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                fingerprint = new String[packageInfo.signatures.length];
                for (Signature signature : packageInfo.signatures) {
                    MessageDigest sha = MessageDigest.getInstance("SHA");
                    sha.update(signature.toByteArray());
                    fingerprint[i++] = toHex(sha.digest());
                }
                return fingerprint;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Выводит в лог хеши подписей приложения
     */
    private void logSignatureHashes() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64 form of the SHA-1 hash; below, the same certificates are logged again as
                // hex via getCertificateFingerprint, whose first entry is taken on each pass.
                String result = Base64.encodeToString(md.digest(),Base64.DEFAULT);
                LogSystem.e("hash key", result);

                String[] sign = getCertificateFingerprint(this, getPackageName());
                // An empty array gives an empty string; a null result throws and lands in the
                // general catch.
                result = sign.length > 0 ? sign[0] : "";
                LogSystem.e("hash key", result);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogSystem.e("name not found", e.toString());
        } catch (NoSuchAlgorithmException e) {
            LogSystem.e("no such an algorithm", e.toString());
        } catch (Exception e) {
            LogSystem.e("exception", e.toString());
        }
    }

    public void openActivity(Class<?> classItem, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, classItem);
        // Only the serializable under INTENT_DATA is copied; other bundle entries are not passed
        // on, and a missing entry puts a null extra.
        if (bundle != null) intent.putExtra(Constants.INTENT_DATA, bundle.getSerializable(Constants.INTENT_DATA));

        // NO_REQUEST means no result is wanted; any other code starts the activity for a result
        // delivered to onActivityResult.
        if (requestCode == Constants.NO_REQUEST) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

     @Override
    protected void onPause() {
        super.onPause();
        LogSystem.w(logTag, "onPause()");
        // Switching between two of these activities runs the old one's onPause before the new
        // one's onResume, so the flag ends true.
        MyApplication.setIsVisible(false);
        // The subclass hook runs before mPaused is set, so isPaused still reads false inside it.
        pause();
        mPaused = true;
        FragmentSystem.getInstance().onPause();
        getPayControl().pause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs in onPostResume, after resume has finished, rather than in onResume.
        FragmentSystem.getInstance().onResume(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any notifications posted by the app are cleared whenever one of these screens comes to
        // the front.
        clearAllNotification();
        LogSystem.w(logTag, "onResume()");
        mPaused = false;
        MyApplication.setIsVisible(true);
        // updateUI runs after mPaused is cleared, so isPaused reads false inside it.
        updateUI();
        getPayControl().resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundleToSave) {
        bundleToSave.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(bundleToSave);
    }

    public Handler getHandler() {
        return handler;
    }

    protected abstract void updateUI();

    protected abstract void pause();

    protected boolean isPaused() {
        return mPaused;
    }

    protected void setPaused(boolean mPaused) {
        this.mPaused = mPaused;
    }

    protected int getContentLayoutId() {
        return contentLayoutId;
    }

    protected void setContentLayoutId(int contentLayoutId) {
        this.contentLayoutId = contentLayoutId;
    }

    protected String getLogTag() {
        return logTag;
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void enableButtons(boolean enabled, View... views) {
        // Varargs: with no views this does nothing.
        for (View vw:views ) vw.setEnabled(enabled);
    }

    private void clearAllNotification() {
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            notifManager.cancelAll();
        }
    }

    public void removeTheme() {
        MyApplication.getApplication().getThemeHelper().removeTheme();
    }

    public void applyTheme() {
        // Themes the whole content view for the fragment FragmentSystem reports as current.
        getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), findViewById(android.R.id.content), getWindow(), false, true);
    }

    public void applyTheme(CPFragment fragment, boolean checkLastAppTheme) {
        getThemeHelper().applyTheme(fragment, findViewById(android.R.id.content), getWindow(), false, checkLastAppTheme);
    }

    public void applyDefaultTheme() {
        getThemeHelper().applyDefaultTheme(findViewById(android.R.id.content), getWindow(), false);
    }

    public void applyThemeForTextView(TextView textView, boolean additionalColor) {
        // Nothing changes under the default theme or when the theme has no edit-text skin.
        if (getThemeHelper().isDefaultTheme()) return;
        FontSkin skin = getThemeHelper().getCurrentTheme().getEditTextSkin();
        if (skin != null) {
            int color;
            if (!additionalColor) {
                // An empty color string falls back to the skin's default color resource; otherwise
                // the string is parsed, and Color.parseColor throws on a malformed one.
                color = skin.toColor().isEmpty() ? ContextCompat.getColor(this, skin.getDefaultColor()) : Color.parseColor(skin.getColor());
            } else {
                color = skin.toAdditionalColor().isEmpty() ? ContextCompat.getColor(this, skin.getDefaultAdditionalColor()) : Color.parseColor(skin.getAdditionalColor());
            }
            textView.setTextColor(color);
        }
    }

    protected void downloadTheme(String fileName, String baseUrl) {
        // Builds baseUrl/skin/fileName, e.g. base "a" and file "t.zip" give "a/skin/t.zip"; a null
        // argument skips the download.
        if (fileName != null && baseUrl != null) getThemeHelper().downloadTheme(baseUrl + "/skin/" + fileName, fileName);
    }

    @Override
    public void onLoadSuccess(final AppTheme appTheme, boolean createFragment) {
        LogSystem.e(getLogTag(), "Theme::onLoadSuccess:: " + appTheme.getFilename());
        // Only a load that asks for it switches the screen: after 250 ms on the content view's
        // queue the loaded file becomes the current theme and is applied again with the third flag
        // set.
        if (createFragment) {
            final ViewGroup contentView = findViewById(android.R.id.content);
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getThemeHelper().setCurrentThemeId(appTheme.getFilename());
                    getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), contentView, getWindow(), true, true);
                }
            }, 250);
        }
    }

    @Override
    public void removeThemeSuccess(final AppTheme appTheme) {
        LogSystem.e(getLogTag(), "Theme::removeThemeSuccess");
        final ViewGroup contentView = findViewById(android.R.id.content);
            // Posted to the content view so the change runs on the main thread after the current
            // pass; a null theme means falling back to the default look, otherwise the given theme
            // becomes current.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    if (appTheme == null) {
                        getThemeHelper().applyDefaultTheme(contentView, getWindow(), false);
                    } else {
                        getThemeHelper().setCurrentThemeId(appTheme.getFilename());
                        getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), contentView, getWindow(), false, true);
                    }
                }
            });
        }
}
