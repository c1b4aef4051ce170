/*
 * Hosts the app's single screen: a toolbar, a navigation drawer and the fragment stack, plus the
 * startup safety checks that gate the rest of the work. The checks run in a fixed chain recorded
 * in the SharedUtils block status: root check, then spy-app check, then antivirus check, and only
 * then push registration and handling of the launch intent as a notification or deep link. Push
 * registration gets a token from stored values, from Firebase, or from HMS as a fallback. It then
 * drains the unsuccessKeys queue one key per callback, and when that queue is empty it drains
 * downloadKeysSkins the same way, one theme download per load callback. While the status reports
 * blocking, notifications, push registration and skin downloads are ignored, and menu items 0 to 2
 * do nothing.
 */
package ru.zaltevio.mydss.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;
import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.PushNotificationData;
import com.safetech.paycontrol.sdk.Transaction;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCISError;
import com.safetech.paycontrol.sdk.utils.PCISSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;
import com.safetech.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;
import com.safetech.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.adapters.MenuAdapter;
import ru.zaltevio.mydss.adapters.MenuItem;
import ru.zaltevio.mydss.dialogs.LoaderFragment;
import ru.zaltevio.mydss.dialogs.LoaderViewFragment;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.fragments.ConfirmTransactionsFragment;
import ru.zaltevio.mydss.push.PayControlMessagingService;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.PermissionSystem;
import ru.zaltevio.mydss.utils.SharedSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.TimeLimitedToast;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.utils.theme.AppTheme;
import ru.zaltevio.mydss.utils.theme.ThemeLoadListener;

/**
 * Overrides fingerprintError and fingerprintPass from FingerprintHelperActivity and reports
 * results as a snackbar or through OnFingerprintPassListener.
 */
public class MainActivity extends FingerprintHelperActivity {
    private static final String TAG = "MainActivity";
    /**
     * Delay in milliseconds for postDelayed before snackbars, opening the confirmation screen and
     * handling a scanned QR value.
     */
    private static final int SNACK_TIME_DELAY = 500;

    /**
     * Receives fingerprint results. When it is null, fingerprintPass drops the result.
     */
    private OnFingerprintPassListener onFingerprintPassListener;
    private boolean waitRegistrationPush;
    /**
     * Set by backBtn. The toolbar navigation click reads it to choose between going back and
     * opening the drawer.
     */
    private boolean isBackBtn;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
        }
    };

    public OnFingerprintPassListener getOnFingerprintPassListener() {
        return onFingerprintPassListener;
    }

    public void setOnFingerprintPassListener(OnFingerprintPassListener listener) {
        this.onFingerprintPassListener = listener;
    }

    public boolean isWaitRegistrationPush() {
        return waitRegistrationPush;
    }

    public void setWaitRegistrationPush(boolean waitRegistrationPush) {
        this.waitRegistrationPush = waitRegistrationPush;
    }

    public SharedSystem getSharedSystem() {
        // Looks the SharedSystem up through the Application on each call, so the Application must
        // be a MyApplication or the cast throws.
        return ((MyApplication) getApplication()).getSharedSystem();
    }

    /**
     * The current ZalteVioActivity must be a MainActivity, or the cast throws.
     */
    public static MainActivity getActivity() {
        return (MainActivity) ZalteVioActivity.getActivity();
    }

    @Override
    protected void setAttr() {
        setContentLayoutId(R.layout.main);
        setLogTag(TAG);
    }

    /**
     * Result of keyDown. onKeyDown maps FragmentTrue to true, FragmentFalse to false, ActivityTrue
     * to true, and ActivityFalse to whatever the superclass returns.
     */
    private enum KeyCodeType {
        FragmentTrue, FragmentFalse, ActivityTrue, ActivityFalse
    }

    private Toolbar toolbar;
    private View toolbar_shadow;
    private View main_coordinator;
    private Snackbar confirmSnackBar;
    /**
     * Created in initInterface but not held there. openQRScanner acquires it, and onStart or
     * onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Non-null while the "press back again" toast is live. The toast's Runnable sets it back to
     * null when its time ends, and pause closes it early.
     */
    private TimeLimitedToast _backAgainToExitMessage;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mDrawerList;
    private ActionBarDrawerToggle toggle;
    private MenuAdapter menuAdapter;

    /**
     * Non-null exactly while a loader dialog is tracked. isLoader reports this, and dismissDialog
     * resets it.
     */
    private LoaderFragment loader;
    private LoaderViewFragment loaderViewFragment;

    @Override
    public boolean isOnline() {
        // Returns true when the active network is connected or connecting, and false when there is
        // none. If the lookup throws, it falls through to true, so callers carry on when the state
        // is unknown.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) return true;
            return false;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Does nothing while the app is blocked or the antivirus check is still running. Every call in
     * this class passes false, which opens confirmation at once. With true, a delayed top snackbar
     * announces the operation instead.
     */
    public void processNotification(boolean isNewIntent) {
        if (SharedUtils.getInstance().isBlockApp()
                || SharedUtils.getInstance().checkingAntiviruses())
            return;

        // Marks the drawer menu and the main fragment with a pending-push badge before any
        // confirmation UI appears.
        updatePushBadge(true);
        if (isNewIntent) {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ConfirmTransactionsFragment fragment = FragmentSystem.getConfirmTransactionsFragment();
                    // An already-open confirmation fragment gets a long snackbar with no button.
                    // Otherwise the snackbar stays until acted on and offers a Confirm action.
                    boolean fragmentOpen = fragment != null;
                    confirmSnackBar = Snackbar.make(
                            main_coordinator,
                            R.string.txt_new_operation_for_confirm,
                            fragmentOpen ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE
                    );
                    confirmSnackBar.setBackgroundTint(ContextCompat.getColor(getBaseContext(), R.color.color_white));
                    confirmSnackBar.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_black));
                    confirmSnackBar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.color_btn_blue_normal));

                    View sbView = confirmSnackBar.getView();
                    // The cast needs main_coordinator to be a CoordinatorLayout. Setting gravity
                    // to TOP moves the snackbar to the top of the screen.
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    sbView.setLayoutParams(params);

                    if (!fragmentOpen)
                        confirmSnackBar.setAction(R.string.btn_confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startConfirmation();
                            }
                        });
                    confirmSnackBar.show();
                }
            }, SNACK_TIME_DELAY);
        } else {
            startConfirmation();
        }
    }

    private void startConfirmation() {
        // Starts the asynchronous temp-key rename first. The confirmation screen opens only after
        // SNACK_TIME_DELAY.
        updateTempKey();

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reuses an active confirmation fragment by calling startOver instead of stacking
                // a second one.
                if (!FragmentSystem.isFragmentActive(FragmentSystem.getConfirmTransactionsFragment()))
                    FragmentSystem.openConfirmTransactions(getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open,
                            FragmentSystem.TypeAnimateFragment.Right);
                else FragmentSystem.getConfirmTransactionsFragment().startOver();
            }
        }, SNACK_TIME_DELAY);
    }

    /**
     * Rename the temporary key of the current user
     */
    private void updateTempKey() {
        // With no current key there is no user id to match against, so nothing is renamed.
        if (SharedUtils.getInstance().getCurrentKey() == null) {
            return;
        }

        // On success, finds the first stored key of the current user whose name contains
        // Constants.TEMP_KEY and strips the marker. SDK errors are ignored.
        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                for (KeyInfo info : keyInfos) {
                    // User ids are compared ignoring case, and break limits the rename to the
                    // first match.
                    if (info.getUserId().equalsIgnoreCase(SharedUtils.getInstance().getCurrentKey().getUserId())
                            && info.getKeyName().contains(Constants.TEMP_KEY)) {
                        PCKey pcKey = getPayControl().importFromStorage(info.getKeyID());
                        // replaceAll treats TEMP_KEY as a regular expression and removes every
                        // occurrence. A name made of some text followed by the marker becomes just
                        // that text.
                        pcKey.rename(info.getKeyName().replaceAll(Constants.TEMP_KEY, ""));
                        break;
                    }
                }
            }

            @Override
            public void error(PCError pcError) {
            }
        });
    }

    /**
     * Hide snack bar
     */
    public void hideSnackBar() {
        try {
            // Dismisses only the confirmation snackbar that processNotification created. Snackbars
            // from showSnack are not tracked here.
            if (confirmSnackBar != null)
                confirmSnackBar.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update notification badge
     */
    public void updatePushBadge(boolean push) {
        // Setting the adapter again forces the list to rebind so the badge redraws. This needs
        // initInterface to have created menuAdapter and mDrawerList.
        menuAdapter.setPush(push);
        mDrawerList.setAdapter(menuAdapter);

        if (FragmentSystem.getMainFragment() != null)
            FragmentSystem.getMainFragment().updatePush();
    }

    @Override
    protected void initInterface() {
        // Builds the toolbar, wake lock and drawer, then opens the splash fragment as the last
        // step, after the views it uses exist.
        super.initInterface();

        LogSystem.e(getLogTag(), "Resolution:: " + getString(R.string.resolution));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it
        // bright while held. Creating the lock does not hold it.
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "mydss:MyWakelockTag");

        toolbar_shadow = findViewById(R.id.toolbar_shadow);
        main_coordinator = findViewById(R.id.main_coordinator);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.lv_navigation_drawer);
        mDrawerList.setLayoutManager(new LinearLayoutManager(this));

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // improve performance by indicating the menu will not change the size or content of the view affecting the
        // layout
        mDrawerList.setHasFixedSize(true);

        ArrayList<MenuItem> menuItems = new ArrayList<>();
        // The names array and the icons array are read by the same index, so both resource arrays
        // must list the menu in the same order. An icon missing at an index becomes -1.
        String[] menuNames = getResources().getStringArray(R.array.array_menu_names);
        TypedArray icons = getResources().obtainTypedArray(R.array.array_menu_icons);
        for (int i = 0; i < menuNames.length; i++) {
            menuItems.add(new MenuItem(menuNames[i], icons.getResourceId(i, -1)));
        }

        // The click position selects a fixed action, so the order of array_menu_names must match
        // the switch below. The initial badge state comes from SharedSystem.isPush.
        menuAdapter = new MenuAdapter(this, getSharedSystem().isPush(), menuItems, new MenuAdapter.OnItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The drawer closes on every click, including clicks that then do nothing because
                // the app is blocked.
                mDrawerLayout.closeDrawers();
                switch (position) {
                    case 0:
                        // Position 0 opens the confirmation list, or restarts it if it is already
                        // active. It is skipped while the app is blocked.
                        if (!SharedUtils.getInstance().isBlockApp()) {
                            if (!FragmentSystem.isFragmentActive(FragmentSystem.getConfirmTransactionsFragment())) {
                                FragmentSystem.openConfirmTransactions(getSupportFragmentManager(),
                                        FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                            } else
                                FragmentSystem.getConfirmTransactionsFragment().startOver();
                        }
                        break;
                    case 1:
                        // Positions 1 and 2 also need at least one key in the PayControl storage.
                        if (!SharedUtils.getInstance().isBlockApp() && !getPayControl().isEmpty()) {
                            openQRScanner(false);
                        }
                        break;
                    case 2:
                        if (!SharedUtils.getInstance().isBlockApp() && !getPayControl().isEmpty()) {
                            if (!FragmentSystem.isFragmentActive(FragmentSystem.getKeysFragment())) {
                                FragmentSystem.openKeysFragment(getSupportFragmentManager(),
                                        FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                            }
                        }
                        break;
                    case 3:
                        if (!FragmentSystem.isFragmentActive(FragmentSystem.getAboutFragment())) {
                            FragmentSystem.openAboutFragment(getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
                        }
                        break;
                    case 4:
                        // The default theme uses the app's mail resource. Any other theme supplies
                        // its own feedback address.
                        String email = getThemeHelper().isDefaultTheme() ? getString(R.string.txt_mail_app) :
                                getThemeHelper().getCurrentTheme().getFeedback();
                        Utils.sendMail(email);
                    // Case 4 falls through into default, which only breaks.
                    default:
                        break;
                }
            }
        });
        mDrawerList.setAdapter(menuAdapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.open, R.string.close);
        toggle.setDrawerIndicatorEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In back-button mode, the key-choice and password screens return straight to the
                // main fragment with a left animation. Other screens take the same path as a
                // hardware back press, and its result is discarded here.
                if (isBackBtn) {
                    if (FragmentSystem.getChooseKeyFragment() != null || FragmentSystem.getEnterPwdFragment() != null) {
                        FragmentSystem.openMainFragment(getSupportFragmentManager(),
                                FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
                    } else {
                        keyDown();
                    }
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        // Registers the toggle so drawer movement drives the hamburger indicator.
        mDrawerLayout.setDrawerListener(toggle);

        setTitle(R.string.app_name);

        // The splash opens with no animation as the first content of the screen.
        FragmentSystem.openSplashFragment(getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.NoAnimation);
    }

    @Override
    public void fingerprintError() {
        // Called when the fingerprint helper reports a failure. The fixed save-error message is
        // shown as a snackbar.
        showSnack(R.string.error_fingerprint_save);
    }

    @Override
    public void fingerprintPass(String text, byte[] iv) {
        // Forwards the fingerprint text and initialization vector to whichever screen registered a
        // listener.
        if (getOnFingerprintPassListener() != null) {
            getOnFingerprintPassListener().fingerprintPass(text, iv);
        }
    }

    /**
     * parse action
     */
    private void parseDeepLink(Intent intent) {
        try {
            // Every exception is caught, including a null action or null data on the intent, so a
            // malformed link is only logged.
            int flags = intent.getFlags();
            // An activity relaunched from recents receives its old intent again, so links from
            // history are skipped to avoid handling the same link twice.
            boolean isFromHistory = (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            LogSystem.e(getLogTag(),
                    "parseDeepLink = " + intent.getAction() + ", flag = " + flags + ", fromHistory = " + isFromHistory);

            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_VIEW) && !isFromHistory) {
                DeepLink deepLink = new DeepLink(Uri.parse(intent.getData().toString()));
                // Only a link that DeepLink reports as State.INIT is stored in SharedSystem for
                // the main fragment to pick up later.
                if (deepLink.getInit() == DeepLink.State.INIT) {
                    getSharedSystem().setDeepLink(deepLink);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set screen on
     */
    public void wakeLockAcquire() {
        LogSystem.e(getLogTag(), "wakeLockAcquire");
        try {
            if (wakeLock != null) {
                // The isHeld check keeps the lock acquired at most once, so a single release in
                // wakeLockRelease frees it.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Release screen on
     */
    public void wakeLockRelease() {
        LogSystem.e(getLogTag(), "wakeLockRelease");
        try {
            if (wakeLock != null) {
                // Releases only when held, so repeated calls, such as from onStart and then
                // onDestroy, do not throw.
                if (wakeLock.isHeld()) wakeLock.release();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        // Release runs before super.onDestroy so the lock cannot outlive the activity.
        wakeLockRelease();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the main, keys or about screen, for example after the QR scanner,
        // releases the screen wake lock that openQRScanner took.
        if (FragmentSystem.getMainFragment() != null || FragmentSystem.getKeysFragment() != null
                || FragmentSystem.getAboutFragment() != null) {
            wakeLockRelease();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogSystem.e(getLogTag(), "onNewIntent");
        // New intents are ignored entirely while the app is blocked or the antivirus check is
        // pending.
        if (intent != null && !SharedUtils.getInstance().isBlockApp()
                && !SharedUtils.getInstance().checkingAntiviruses()) {
            boolean isNotification = intent.getBooleanExtra(Constants.INTENT_DATA, false);
            LogSystem.e(getLogTag(), "onNewIntent::getNotification::isNotification = " + isNotification);

            // Tries in order: the notification extra, then Utils.parseIntent, then a deep link.
            // The first two both go straight to confirmation.
            if (isNotification) {
                processNotification(false);
            } else if (Utils.parseIntent(intent)) {
                processNotification(false);
            } else {
                parseDeepLink(intent);
                // A deep link needs the main fragment. If it is missing, the fragment is opened
                // immediately and looked up again before checkDeepLink runs.
                if (FragmentSystem.getMainFragment() != null)
                    FragmentSystem.getMainFragment().checkDeepLink();
                else {
                    FragmentSystem.openMainFragmentImmediately(getSupportFragmentManager(),
                            FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Left);
                    if (FragmentSystem.getMainFragment() != null)
                        FragmentSystem.getMainFragment().checkDeepLink();
                }
            }
        }
        // setIntent is not called, so getIntent still returns the launch intent that
        // dismissAntivirusesDialog reads.
        super.onNewIntent(intent);
    }

    //////////////////////////////////////
    /////////  Remote Messages  //////////
    //////////////////////////////////////

    /**
     * get device token
     */
    public void registrationPush() {
        // When both a token and a service type are already stored, they are reused without
        // contacting any push service.
        String token = getSharedSystem().getCurrentDeviceToken();
        PushNotificationData.ServiceType serviceType = getSharedSystem().getCurrentPushServiceType();

        if (serviceType == null || token == null) {
            new Thread(new Runnable() {

                public void run() {
                    // A Task listener added without an executor is called on the main thread. A
                    // failed task or any exception falls back to the HMS token.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

                        public void onComplete(Task<String> task) {
                            LogSystem.i(TAG, "Firebase task for token acquisition completed");
                            try {
                                if (!task.isSuccessful()) {
                                    LogSystem.e(TAG, "Firebase task for token acquisition failed");
                                    checkHMSToken();
                                } else {
                                    LogSystem.i(TAG, "Firebase task for token acquisition is successful");
                                    String token = task.getResult();
                                    LogSystem.i(TAG, "Currently assigned token received");
                                    registrationPush(new PushNotificationData(PushNotificationData.ServiceType.Firebase, token));
                                }
                            } catch (Exception e) {
                                LogSystem.e(TAG, "Caught exception while trying to extract current push token from firebase", e);
                                checkHMSToken();
                            }
                        }
                    });
                }
            }).start();
        } else {
            registrationPush(new PushNotificationData(serviceType, token));
        }
    }

    /**
     * Reads the app id from the AGConnect configuration and requests an HCM token on a worker
     * thread because getToken blocks. A null or empty token ends the attempt silently. On success,
     * registrationPush(data) runs on this worker thread.
     */
    private void checkHMSToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AGConnectOptions options = new AGConnectOptionsBuilder().build(MainActivity.this);
                    String appId = options.getString("client/app_id");
                    String token = HmsInstanceId.getInstance(MyApplication.getApplication())
                            .getToken(appId, "HCM");
                    LogSystem.i(TAG, "Get HMS token");
                    if (token != null && !token.isEmpty()) {
                        registrationPush(new PushNotificationData(PushNotificationData.ServiceType.HMS, token));
                    }
                } catch (Exception e) {
                    LogSystem.e(TAG, "Failed to get HMS token", e);
                }
            }
        }).start();
    }

    /**
     * save device token
     */
    public void registrationPush(PushNotificationData pushNotificationData) {
        // Blocked or still-checking apps do not register anything, not even the new token.
        if (SharedUtils.getInstance().isBlockApp()
                || SharedUtils.getInstance().checkingAntiviruses())
            return;


        String deviceToken = pushNotificationData.getToken();
        PushNotificationData.ServiceType serviceType = pushNotificationData.getServiceType();
        LogSystem.e(getLogTag(), "registrationPush; " + serviceType);

        // Saves the token only when it differs from the stored one, ignoring case. For example, a
        // stored "abc" and a new "ABC" count as equal and nothing is written. The service type is
        // updated only together with a changed token.
        if (deviceToken != null && (getSharedSystem().getCurrentDeviceToken() == null
                || !getSharedSystem().getCurrentDeviceToken().equalsIgnoreCase(deviceToken))) {
            MyApplication.getApplication().getSharedSystem().setCurrentDeviceToken(deviceToken);
            if (serviceType != null && !serviceType.equals(MyApplication.getApplication().getSharedSystem().getCurrentPushServiceType())) {
                MyApplication.getApplication().getSharedSystem().setCurrentPushServiceType(serviceType);
            }
        }

        // Offline, the token stays saved but no key is registered and skins are not downloaded.
        if (!isOnline())
            return;

        // A non-empty queue means a registration pass is already running, so this call skips to
        // the skin download. With an empty queue and a null token, nothing further happens.
        if (unsuccessKeys.isEmpty()) {
            if (deviceToken != null) {
                getActivity().getPayControl().listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keyInfos) {
                        // Rebuilds the queue from scratch. It holds each key with an external
                        // interaction URL whose registered push token differs from the current
                        // one.
                        unsuccessKeys = new ArrayList<>();
                        for (KeyInfo info : keyInfos) {
                            if (info.getInteractionExternalURL() != null && !info.getInteractionExternalURL().isEmpty()) {
                                PCKey key = getPayControl().importFromStorage(info.getKeyID());
                                // A key that was never registered returns a null registered token.
                                // equalsIgnoreCase(null) is false, so such keys are queued.
                                if (!deviceToken.equalsIgnoreCase(key.getRegisteredPushToken())) {
                                    unsuccessKeys.add(key);
                                }

                            }
                        }

                        registrationKeys();
                    }

                    @Override
                    public void error(PCError pcError) {
                        // If the key list cannot be read, registration is skipped and the skin
                        // download still runs.
                        downloadSkins();
                    }
                });

            }

        } else {
            downloadSkins();
        }
    }

    /**
     * Do user registration
     *
     * @param key - Key to register the device for
     */
    public void doRegistrationDevice(PCKey key) {
        // Uses the stored service type and token, not the data passed to registrationPush, so
        // those must have been saved first.
        PushNotificationData pushNotificationData = new PushNotificationData(
                MyApplication.getApplication().getSharedSystem().getCurrentPushServiceType(),
                MyApplication.getApplication().getSharedSystem().getCurrentDeviceToken()
        );

        getActivity().getPayControl().doRegisterDevice(key, pushNotificationData, new PCISSimpleCallback() {
            @Override
            public void success() {
                getActivity().showSnack(String.format(getString(R.string.msg_registration_key_success), key.getKeyName()));
                getActivity().registrationKeys();
            }

            @Override
            public void error(PCISError pcisError) {
                getActivity().showSnack(String.format(getString(R.string.msg_registration_key_error), key.getKeyName()));
                getActivity().registrationKeys();
            }
        });
    }

    /**
     * Queue of keys that still need the device token registered. registrationPush fills it and
     * registrationKeys removes entries from the head.
     */
    private ArrayList<PCKey> unsuccessKeys = new ArrayList<>();

    /**
     * Attempts to register all keys on the device
     */
    public void registrationKeys() {
        // Registers one key per call, and each callback calls this method again. When the queue is
        // empty, the chain moves on to downloadSkins.
        if (!unsuccessKeys.isEmpty()) {
            final PCKey key = unsuccessKeys.remove(0);
            if (!key.hasValidHandle()) {
                // A key without a valid handle is first unlocked with Constants.DEFAULT_PASSWORD.
                key.submitPassword(Constants.DEFAULT_PASSWORD, new PCSimpleCallback() {
                    @Override
                    public void success() {
                        // If the key is still locked and the activity is alive with no
                        // registration fragment showing, that fragment is opened for this key.
                        // This method does not continue the queue in that branch.
                        if (!key.hasValidHandle() && getActivity() != null && !getActivity().isFinishing()
                                && FragmentSystem.getRegistrationPushFragment() == null) {
                            FragmentSystem.openRegistrationPushFragment(key, getActivity().getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Add, FragmentSystem.TypeAnimateFragment.Bottom);
                        } else {
                            doRegistrationDevice(key);
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        // 26 - invalid key checksum
                        if (pcError.getType() == 26) {
                            // This branch shows the checksum dialog and does not call
                            // registrationKeys, so the remaining keys stay queued.
                            showChecksumError();
                        } else if (!key.hasValidHandle() && getActivity() != null && !getActivity().isFinishing()
                                && FragmentSystem.getRegistrationPushFragment() == null) {
                            FragmentSystem.openRegistrationPushFragment(key, getActivity().getSupportFragmentManager(),
                                    FragmentSystem.TypeOpenFragment.Add, FragmentSystem.TypeAnimateFragment.Bottom);
                        } else {
                            doRegistrationDevice(key);
                        }
                    }
                });
            } else {
                doRegistrationDevice(key);
            }
        } else {
            downloadSkins();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }

    /**
     * Set title for CPToolbar
     *
     * @param title - Title
     */
    public void setTitle(String title) {
        // Needs the support action bar that initInterface installs. Otherwise getSupportActionBar
        // returns null.
        SpannableString s = new SpannableString(title);
        getSupportActionBar().setTitle(s);
    }

    /**
     * Set title for CPToolbar
     *
     * @param titleId - Title
     */
    @Override
    public void setTitle(int titleId) {
        SpannableString s = new SpannableString(getString(titleId));
        getSupportActionBar().setTitle(s);
    }

    @Override
    public void updateUI() {
        // Marks the app visible for MyApplication, the counterpart of pause.
        MyApplication.setIsVisible(true);

        // A code or view-code screen is not left showing when the activity resumes. The main
        // fragment replaces it without animation.
        if (FragmentSystem.getCodeFragment() != null || FragmentSystem.getViewCodeFragment() != null) {
            FragmentSystem.openMainFragment(getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open,
                    FragmentSystem.TypeAnimateFragment.NoAnimation);
        }

        // Rebinding refreshes the menu in case the block state or badge changed while paused.
        if (mDrawerList != null && menuAdapter != null)
            mDrawerList.setAdapter(menuAdapter);
    }

    @Override
    protected void pause() {
        // Closing the toast also ends the window in which a second back press would exit.
        MyApplication.setIsVisible(false);
        if (_backAgainToExitMessage != null) _backAgainToExitMessage.close();
    }

    /**
     * Show or hide toolbar
     */
    public void visibilityToolbar(int visible) {
        ((ViewGroup) toolbar.getParent()).setVisibility(visible);
        // Hides or shows both the toolbar and its parent container. The argument is a View
        // visibility constant such as VISIBLE or GONE.
        toolbar.setVisibility(visible);
    }

    /**
     * Set toolbar background color by fragment
     *
     * @param fragment - Active fragment
     */
    public void backgroundColorToolbar(CPFragment fragment) {
        getThemeHelper().applyThemeForToolbar(toolbar, fragment);
    }

    /**
     * Set image for back button
     *
     * @param isBackBtn - Is Back button or menu button
     * @param resId - Resource id for image resource
     */
    public void backBtn(boolean isBackBtn, int resId) {
        // In back mode the drawer is locked closed, so it cannot be swiped open from a sub-screen.
        this.isBackBtn = isBackBtn;

        mDrawerLayout.setDrawerLockMode(isBackBtn ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                DrawerLayout.LOCK_MODE_UNLOCKED
        );

        if (isBackBtn) {
            // A resId of -1 means no custom back icon, and a fully transparent drawable is used
            // instead.
            if (resId != -1) {
                toggle.setHomeAsUpIndicator(resId);
            } else {
                toggle.setHomeAsUpIndicator(R.drawable.drawable_full_transparent);
            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(false);
        } else {
            // Menu mode restores the drawer indicator. The drawer lock is already released above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toggle.setDrawerIndicatorEnabled(true);
        }
    }

    /**
     * Show or hide shadow for toolbar
     *
     * @param visible - Gone or Visible
     */
    public void showToolbarShadow(int visible) {
        toolbar_shadow.setVisibility(visible);
    }

    /**
     * Show text with toast
     *
     * @param message - String message
     */
    public void toast(String message) {
        // Uses the static current activity as the Context rather than this instance.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show text with toast
     *
     * @param res - id string resource
     */
    public void toast(int res) {
        Toast.makeText(getActivity(), res, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show text with Snackbar
     *
     * @param message - String message
     */
    public void showSnack(final String message) {
        // The snackbar is built and shown after SNACK_TIME_DELAY so it appears after any pending
        // screen change.
        getHandler().postDelayed(() -> {
            Snackbar snackbar = Snackbar.make(main_coordinator,
                    message,
                    Snackbar.LENGTH_LONG
            );

            try {
                // Allows up to four lines and moves the snackbar to the top. If this adjustment
                // fails, it is logged and the default snackbar is still shown.
                View snackbarView = snackbar.getView();

                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setMaxLines(4);

                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                params.gravity = Gravity.TOP;
                snackbarView.setLayoutParams(params);
            } catch (Exception e) {
                LogSystem.e(TAG, "Failed to adjust SnackBar", e);
            }

            snackbar.show();
        }, SNACK_TIME_DELAY);
    }

    public void showSnack(int res) {
        // Resolves the resource to text and then follows the same delayed path.
        showSnack(getResources().getString(res));
    }

    /**
     * Open PayControl SDK for scanning QR code
     *
     * @param qrForKey - QR Only Key
     */
    public void openQRScanner(final boolean qrForKey) {
        // Keeps the screen on during scanning. onStart releases the lock when the user is back on
        // a main, keys or about screen.
        wakeLockAcquire();

        getPayControl().scanQR(getString(R.string.app_name), getString(R.string.txt_start_camera), null, this, new PCProcessQRScanResultCallback() {
            @Override
            public void successCodeHasBeenScanned(final String qrValue, final boolean isKey) {
                // The scanned value is handled after a short delay rather than directly inside the
                // SDK callback. A wrong code is only logged.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processQR(qrValue, isKey, qrForKey);
                    }
                }, SNACK_TIME_DELAY);
            }

            @Override
            public void wrongCodeHasBeenScanned() {
                LogSystem.e(getLogTag(), "wrongCodeHasBeenScanned");
            }
        });
    }

    private PermissionSystem permissionSystem = new PermissionSystem();

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only PermissionSystem.REQUEST_CODE is routed to permissionSystem. Any other code, such
        // as the one used in checkingApp, goes to the superclass.
        switch (requestCode) {
            case PermissionSystem.REQUEST_CODE: {
                permissionSystem.onPermissionResult(this, permissions, grantResults);
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void checkingPermission(PCKey key) {
        // Goes straight to the next key-creation step without requesting any permission.
        nextStepForCreateKey(key);
    }

    private String[] getPCKeyPermissions(PCKey key) {
        // Builds zero, one or two permissions from the key's flags. A key collecting both SIM info
        // and location yields READ_PHONE_STATE and ACCESS_COARSE_LOCATION, and a key collecting
        // neither yields an empty array.
        List<String> permissions = new ArrayList<>();
        if (key.isCollectSIMInfo()) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (key.isCollectLocation()) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return permissions.toArray(new String[permissions.size()]);
    }

    public void showPermissionAlert(final PCKey key) {
        // The dialog cannot be cancelled. Done requests the permissions first and Cancel skips
        // them, but both end in nextStepForCreateKey.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.msg_request_permissions))
                .setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showPermission(key);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        nextStepForCreateKey(key);
                    }
                }).setCancelable(false).create().show();
    }

    private void showPermission(final PCKey key) {
        // Granting and denying both continue key creation, so a denied permission never stops
        // adding the key.
        permissionSystem.requestPermission(this, new PermissionSystem.PermissionListener() {
            @Override
            public void startFunction(boolean showDialog) {
                nextStepForCreateKey(key);
            }

            @Override
            public void permissionDenied(Map<String, Integer> permissions) {
                nextStepForCreateKey(key);
            }

            @Override
            public String[] getPermissions() {
                return getPCKeyPermissions(key);
            }
        });
    }

    /**
     * Process qr-code
     *
     * @param qrValue - Qr value
     * @param isKey   - If Only QR Code - false, if Key QR Code - true
     * @param qrForKey - QR Only Key
     */
    private void processQR(String qrValue, boolean isKey, boolean qrForKey) {
        LogSystem.e(getLogTag(), "successCodeHasBeenScanned");
        // isKey comes from the SDK. Key QRs start key import, and any other QR is treated as a
        // transaction.
        if (isKey) {
            // A new scan has no pending name; only the "replace key?" dialog's Yes sets one.
            SharedUtils.getInstance().setKeyName(null);
            // Create the PCKey object from the QR value
            final PCKey key = getPayControl().importFromQRValue(qrValue);
            // A value the SDK cannot turn into a key produces a null key and the SDK's error
            // message for code 0.
            if (key != null) {
                getPayControl().listKeys(new PCListKeysCallback() {
                    @Override
                    public void success(KeyInfo[] keyInfos) {
                        String foundkeyName = null;
                        for (KeyInfo info : keyInfos) {
                            // A stored key for the same user id, compared ignoring case, triggers
                            // the replace dialog with that key's name. If the key list fails,
                            // import simply continues.
                            if (info.getUserId().equalsIgnoreCase(key.getUserId())) {
                                foundkeyName = info.getKeyName();
                                break;
                            }
                        }

                        if (foundkeyName != null) {
                            showChangeKeyDialog(key, foundkeyName).show();
                        } else {
                            checkingPermission(key);
                        }
                    }

                    @Override
                    public void error(PCError pcError) {
                        checkingPermission(key);
                    }
                });
            } else getActivity().showSnack(new PCError(0).getMessage());
        } else {
            // Extract the transaction information from the QR value
            if (!qrForKey) {
                getPayControl().getTransactionInfo(qrValue, new PCTransactionInfoCallback() {
                    @Override
                    public void error(PCError pcError) {
                        LogSystem.e(getLogTag(), "can not extract transaction info");
                    }

                    @Override
                    public void success(Transaction transaction) {
                        // The transaction is stored in SharedUtils before the transaction fragment
                        // opens, which is where that fragment can read it. Extraction errors are
                        // only logged.
                        SharedUtils.getInstance().setCurrentTransaction(transaction);
                        FragmentSystem.openTransactionFragment(getSupportFragmentManager(),
                                FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                    }
                });
            } else showSnack(R.string.msg_invalid_qr_for_key);
        }
    }

    public AlertDialog showChangeKeyDialog(final PCKey key, final String keyName) {
        // Returns the dialog without showing it, and the caller calls show. Yes records the
        // existing key name and continues import. No discards the scanned key.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.txt_dialog_change_key), keyName))
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SharedUtils.getInstance().setKeyName(keyName);
                        nextStepForCreateKey(key);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    private void nextStepForCreateKey(PCKey key) {
        // Stores the scanned key as current and starts downloading its theme before choosing the
        // next screen.
        SharedUtils.getInstance().setCurrentKey(key);
        downloadTheme(key.getSystemId(), key.getInteractionExternalURL());
        // A nonzero isCompleted value leads to the add-part screen, and zero leads to the
        // name-entry screen.
        if (key.isCompleted() != 0)
            FragmentSystem.openAddPartKeyFragment(getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show,
                    FragmentSystem.TypeAnimateFragment.Right);
        else
            FragmentSystem.openAddKeyEnterNameFragment(getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show,
                    FragmentSystem.TypeAnimateFragment.Right);
    }

    /**
     * Get current fragment by tag
     *
     * @param tag - Tag fragment
     * @return - Return current fragment
     */
    public CPFragment getFragment(String tag) {
        // Returns null when no fragment has that tag. The cast throws if the tagged fragment is
        // not a CPFragment.
        return (CPFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * key_back up
     */
    private KeyCodeType keyDown() {
        // Checks in order: close an open drawer, let the active fragment consume the press, pop
        // the back stack, then show the exit toast. Traced at the root: the first press creates
        // the toast and returns ActivityTrue. A second press while the toast is live returns
        // ActivityFalse and leaves it to the default back handling.
        KeyCodeType result = KeyCodeType.ActivityFalse;
        // The soft keyboard is hidden on every back press, whichever branch runs afterwards.
        Utils.hideSoftKeyboard(this);
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            result = KeyCodeType.FragmentTrue;
        } else if (FragmentSystem.keyDown()) {
            result = KeyCodeType.FragmentTrue;
        } else if (FragmentSystem.popFragmentFromActivity(getSupportFragmentManager(), null)) {
            result = KeyCodeType.FragmentFalse;
        } else if (_backAgainToExitMessage == null) {
            _backAgainToExitMessage = new TimeLimitedToast(this, R.string.msg_back_application, 2000,
                    new Runnable() {
                        @Override
                        public void run() {
                            _backAgainToExitMessage = null;
                        }
                    }
            );
            result = KeyCodeType.ActivityTrue;
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                KeyCodeType key = keyDown();
                // The superclass sees the back key only for ActivityFalse. ActivityTrue
                // short-circuits the || before super is called.
                return key == KeyCodeType.FragmentTrue || key == KeyCodeType.FragmentFalse ?
                        key == KeyCodeType.FragmentTrue : key == KeyCodeType.ActivityTrue || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    //////////////////////////////////////
    ////////////  DIALOGS  ///////////////
    //////////////////////////////////////

    /**
     * Get loader state (show dialog)
     *
     * @return - If show dialog then return true
     */
    public boolean isLoader() {
        // True while a loader dialog is tracked, even if it has already been dismissed from
        // outside.
        return loader != null;
    }

    /**
     * Dismiss loader dialog
     */
    public void dismissDialog() {
        try {
            // The reference is cleared even if dismiss throws, so the next showDialog always
            // builds a fresh loader.
            if (loader != null) loader.dismiss();
        } catch (Exception ignored) {
        }
        loader = null;
    }

    /**
     * Show loader dialog
     *
     * @param msg - Loader message
     */
    public void showDialog(String msg) {
        try {
            // Only one loader exists at a time. A second call updates the message of the shown
            // loader instead of stacking a dialog.
            if (loader != null) {
                loader.updateMsg(msg);
            } else {
                loader = new LoaderFragment();
                loader.setCancelable(false);
                loader.setMsg(msg);
                loader.show(getSupportFragmentManager(), "loaderDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss loader view dialog
     */
    public void dismissLoaderView() {
        try {
            // Same pattern as dismissDialog: the field is reset regardless of whether dismiss
            // succeeded.
            if (loaderViewFragment != null) {
                loaderViewFragment.dismiss();
            }
        } catch (Exception ignored) {
        }
        loaderViewFragment = null;
    }

    /**
     * Show loader view dialog
     *
     * @param title - title
     * @param msg   - info msg
     */
    public void showLoaderView(String title, String msg) {
        try {
            // An existing loader view is updated in place. A new one cannot be cancelled and is
            // added under the tag "loaderView".
            if (loaderViewFragment != null) {
                loaderViewFragment.updateTitle(title);
                loaderViewFragment.updateMsg(msg);
            } else {
                loaderViewFragment = new LoaderViewFragment();
                loaderViewFragment.setCancelable(false);
                loaderViewFragment.setTitle(title);
                loaderViewFragment.setMsg(msg);
                loaderViewFragment.show(getSupportFragmentManager(), "loaderView");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////////
    ////////////  ORIENTATION  ///////////
    //////////////////////////////////////
    private void changeOrientationMenu() {
        // Reapplies the drawer width and header image and padding from dimension resources, which
        // can differ by orientation, then rebinds the menu.
        LinearLayout linearLayout = findViewById(R.id.layout_menu);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) linearLayout.getLayoutParams();
        params.width = (int) getResources().getDimension(R.dimen.width_navigation_menu);
        linearLayout.setLayoutParams(params);
        ImageView menuHeader = findViewById(R.id.img_menu_header);
        menuHeader.setImageResource(R.drawable.img_logomydss_w);
        menuHeader.setPadding(0,
                (int) getResources().getDimension(R.dimen.margin_menu_img_top), 0,
                (int) getResources().getDimension(R.dimen.margin_menu_img_top));

        mDrawerList.setAdapter(menuAdapter);
    }

    @Override
    protected synchronized void orientationChanged() {
        super.orientationChanged();
        // Only tablets react. Active CPFragments and both loader dialogs are told about the new
        // orientation.
        if (isTablet()) {
            LogSystem.e(getLogTag(), "orientationChanged");
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            changeOrientationMenu();
            for (Fragment f : fragments) {
                if (f instanceof CPFragment) {
                    if (FragmentSystem.isFragmentActive((CPFragment) f))
                        ((CPFragment) f).orientationChanged();
                }
            }

            if (loaderViewFragment != null) {
                loaderViewFragment.orientationChanged();
            }

            if (loader != null) {
                loader.orientationChanged();
            }
        }
    }

    /**
     * Checking for Root access
     */
    public void checkingApp() {
        // From Android 13 on, the notification permission is requested if missing. The request
        // does not wait for an answer before the root check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
        boolean isRoot = getPayControl().isRooted();
        LogSystem.e("Main", "isRooted = " + isRoot);

        // The status becomes DETECTING_ROOT while the root dialog waits for an answer, or NO_ROOT
        // otherwise. checkSpyApps then immediately replaces it with DETECTING_SPY.
        SharedUtils.getInstance().setBlockApp(isRoot ?
                MyEnums.BlockAppStatus.DETECTING_ROOT : MyEnums.BlockAppStatus.NO_ROOT);

        if (isRoot) {
            showRootDetectedDialog();
        } else {
            checkSpyApps();
        }
    }

    public boolean isAntivirusInstall() {
        // Matches installed packages against two hard-coded package names.
        final List<String> antivirusList = new ArrayList<>(Arrays.asList(
                "com.kaspersky.kes",
                "com.kms.free"));

        final List<PackageInfo> packages = getPackageManager().getInstalledPackages(
                PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

        for (PackageInfo packageInfo : packages) {
            // A package whose permission list is null is skipped even if its name matches.
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                if (antivirusList.contains(packageInfo.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void checkAntiviruses() {
        // The check passes if an antivirus is installed or SharedSystem reports the user is ready
        // to work without one. Otherwise a dialog is shown.
        boolean result = isAntivirusInstall() || getSharedSystem().isReadyToWorkWithoutAntivirus();
        if (!result) showAntivirusesDialog();
        else dismissAntivirusesDialog();
    }

    public void checkSpyApps() {
        // The map returned by SharedSystem.checkSpyApps is keyed by package name, which is why
        // entries are removed by package name.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.DETECTING_SPY);
        HashMap<String, String> spyApps = getSharedSystem().checkSpyApps(getPayControl().getSpyAppsList());

        // Kaspersky apps are not treated as spy apps
        spyApps.remove("com.kaspersky.kes");
        spyApps.remove("com.kms.free");
        spyApps.remove("com.kaspersky.security.cloud");
        spyApps.remove("com.kaspersky.secure.connection");
        spyApps.remove("com.kaspersky.batterysaver");
        spyApps.remove("com.kaspersky.passwordmanager");
        spyApps.remove("com.kaspersky.who_calls");
        spyApps.remove("com.kaspersky.safekids");
        spyApps.remove("com.kaspersky.qrscanner");

        // No remaining spy apps continues the chain. Otherwise the user must accept or refuse the
        // list.
        if (spyApps.isEmpty()) {
            continueWork();
        } else showSpyAppsDialog(spyApps);
    }

    public void saveSpyApps(HashMap<String, String> spyApps) {
        // Stores the accepted package names in SharedSystem, then continues as if none were found.
        getSharedSystem().addSpyApps(spyApps.keySet());
        continueWork();
    }

    public void blockedRootApp() {
        // ROOT status plus clearAll blocks the app and erases stored data. Rebinding lets the menu
        // reflect the block, and blockedApp updates the main fragment and hides notifications.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.ROOT);
        getSharedSystem().clearAll();
        if (mDrawerList != null && menuAdapter != null)
            mDrawerList.setAdapter(menuAdapter);
        blockedApp(true);
    }

    public void blockedSpyApp() {
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.SPY);
        getSharedSystem().clearAll();
        if (mDrawerList != null && menuAdapter != null)
            mDrawerList.setAdapter(menuAdapter);
        blockedApp(false);
    }

    public void continueWork() {
        // checkAntiviruses can call dismissAntivirusesDialog synchronously, which sets NO_ROOT
        // before the main fragment below checks its deep link and list.
        SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.DETECTING_ANTIVIRUSES);
        updatePushBadge(true);
        checkAntiviruses();
        if (FragmentSystem.getMainFragment() != null) {
            FragmentSystem.getMainFragment().checkDeepLink();
            FragmentSystem.getMainFragment().checkList(true);
        }
    }

    public void dismissAntivirusesDialog() {
        try {
            // Reached when an antivirus is found or the user accepts its absence. It ends the
            // check chain with NO_ROOT, starts push registration and handles the launch intent.
            SharedUtils.getInstance().setBlockApp(MyEnums.BlockAppStatus.NO_ROOT);
            getSharedSystem().saveAntivirus(true);
            registrationPush();
            if (getIntent() != null) {
                // A notification opens confirmation. Anything else is tried as a deep link from
                // the launch intent.
                boolean isNotification = getIntent().getBooleanExtra(Constants.INTENT_DATA, false) || Utils.parseIntent(getIntent());
                LogSystem.e(getLogTag(), "getNotification::isNotification = " + isNotification);

                if (isNotification) {
                    processNotification(false);
                } else {
                    parseDeepLink(getIntent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showRootDetectedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_description_root_detected))
                .setTitle(R.string.error_title_root_detected)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        checkSpyApps();
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        blockedRootApp();
                    }
                });
        builder.create().show();
    }

    public void showChecksumError() {
        // Runs on the UI thread so it can be called from an SDK callback on any thread. The only
        // button just closes the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.error_checksum_invalid))
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });
    }

    public void showAntivirusesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.error_antivirus_not_detected))
                .setTitle(R.string.error_attention)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismissAntivirusesDialog();
                        if (FragmentSystem.getMainFragment() != null && getSharedSystem().getDeepLink() != null) {
                            FragmentSystem.getMainFragment().checkDeepLink();
                        }
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void showSpyAppsDialog(HashMap<String, String> spyApps) {
        StringBuilder list = new StringBuilder();
        int i = 1;
        for (String key : spyApps.keySet()) {
            // Builds a numbered list of lines such as "1. <label> - <package>", with a newline
            // before each entry. HashMap order decides the numbering.
            list.append("\n").append(i++).append(". ").append(spyApps.get(key))
                    .append(" - ").append(key);
        }
        String msg = String.format(getString(R.string.error_description_spy_detected), list.toString());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setTitle(R.string.error_title_spy_detected)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        saveSpyApps(spyApps);
                    }
                })
                .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        blockedSpyApp();
                    }
                });
        Dialog spyDialog = builder.create();
        spyDialog.show();
        // The message view exists only after the dialog is shown, so scrolling for long lists is
        // set up after show.
        TextView textView = spyDialog.findViewById(android.R.id.message);
        textView.setScroller(new Scroller(this));
        textView.setVerticalScrollBarEnabled(true);
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    public void blockedApp(boolean isRoot) {
        if (FragmentSystem.getMainFragment() != null)
            FragmentSystem.getMainFragment().blockedApp(isRoot);

        // Hides every notification from PayControlMessagingService once the app is blocked.
        PayControlMessagingService.hideAllNotifications(this);
    }

    public void downloadSkins() {
        LogSystem.i(getLogTag(), "downloadSkins started");
        // Runs only when online and when both queues are empty, so a pass already in progress is
        // not restarted.
        if (isOnline()) {

            if (unsuccessKeys.isEmpty() && downloadKeysSkins.isEmpty()) {
                getPayControl().listKeys(new PCListKeysCallback() {

                    @Override
                    public void success(KeyInfo[] keyInfos) {
                        downloadKeysSkins = new ArrayList<>();
                        for (KeyInfo info : keyInfos) {
                            LogSystem.i(getLogTag(), "listKeys finished. Keys count is " + keyInfos.length);
                            // Queues each key that has an external URL, whose system id is not
                            // already queued, and whose theme is not installed yet.
                            if (info.getInteractionExternalURL() != null && !info.getInteractionExternalURL().isEmpty()
                                    && !containKey(info) && !getThemeHelper().isExistTheme(info.getSystemId())) {
                                downloadKeysSkins.add(info);
                            }
                        }
                        LogSystem.i(getLogTag(), "Keys list for Download skins update ready. Count is " + downloadKeysSkins.size());
                        processDownloadSkin();
                    }

                    // Deduplicates by system id, ignoring case, so two keys sharing a system id
                    // cause one download.
                    private boolean containKey(KeyInfo keyInfo) {
                        for (KeyInfo key : downloadKeysSkins) {
                            if (key.getSystemId().equalsIgnoreCase(keyInfo.getSystemId()))
                                return true;
                        }
                        return false;
                    }

                    @Override
                    public void error(PCError pcError) {
                        LogSystem.i(getLogTag(), "error in listKeys. finishing");
                    }
                });
            } else {
                LogSystem.i(getLogTag(), "by some reason we have some keys to update. Finishing.");
            }
        } else {
            LogSystem.i(getLogTag(), "we are offline, skipping");
        }
    }

    /**
     * Queue of keys whose themes still need downloading. processDownloadSkin removes entries from
     * the head.
     */
    private ArrayList<KeyInfo> downloadKeysSkins = new ArrayList<>();

    /**
     * Each successful theme load starts the next download in the queue.
     */
    private ThemeLoadListener listener = new ThemeLoadListener() {
        @Override
        public void onLoadSuccess(AppTheme appTheme, boolean isReadyReset) {
            processDownloadSkin();
        }

        @Override
        public void removeThemeSuccess(AppTheme appTheme) {

        }
    };

    public void processDownloadSkin() {
        // Stops the download chain while the app is blocked.
        if (SharedUtils.getInstance().isBlockApp())
            return;
        LogSystem.i(getLogTag(), "processDownloadSkin started");
        if (!downloadKeysSkins.isEmpty()) {
            // The listener is registered before each download so that the load callback advances
            // the queue.
            getThemeHelper().addLoadListener(listener);
            KeyInfo keyInfo = downloadKeysSkins.remove(0);
            LogSystem.i(getLogTag(), "get key with systemId " + keyInfo.getSystemId());
            downloadSkin(keyInfo);
        } else {
            LogSystem.i(getLogTag(), "list to be updated is empty. skipping");
            // When the queue is empty and there are multiple keys, the current theme id is
            // cleared, and the listener is removed so later theme loads do not restart the chain.
            if (getThemeHelper().isMultipleKeys()) getThemeHelper().setCurrentThemeId(null);
            getThemeHelper().removeLoadListener(listener);
        }
    }

    public void downloadSkin(KeyInfo key) {
        // Uses the same downloadTheme call as key creation, keyed by system id and external URL.
        downloadTheme(key.getSystemId(), key.getInteractionExternalURL());
    }

    /**
     * Receives the fingerprint result text and its initialization vector from fingerprintPass.
     */
    public interface OnFingerprintPassListener {
        void fingerprintPass(String text, byte[] iv);
    }

}
