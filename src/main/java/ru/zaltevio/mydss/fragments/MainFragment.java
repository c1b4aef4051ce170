/*
 * Home screen that shows one of three stacked panels: no keys, keys present with pending-operation
 * counts, or app blocked. initInterface inflates all three into layout_main, and init binds their
 * views, starts the Laser animation and wires the scan and confirm buttons to click. updateUI sets
 * the toolbar, picks the panel through checkList, fills the counts through updatePush and
 * re-enables both buttons, which are disabled before leaving for the scanner or the confirmation
 * screen. checkDeepLink opens confirmation 250 ms later when a stored deep link is in its INIT
 * state and keys exist.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.DeepLink;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;
import ru.zaltevio.mydss.views.Laser;

public class MainFragment extends CPFragment {
    private TextView btn_confirm;
    private TextView btn_scan;
    private View layout_app_blocked;
    private View layout_keys_empty;
    private View layout_keys_exist;
    private Laser laser;
    private TextView txt_app_blocked;
    private TextView txt_keys_exist_budge;
    private TextView txt_keys_exist_operations;
    private TextView txt_keys_exist_you_have;

    protected void initInterface(View rootView, Bundle savedInstanceState) {
        FrameLayout layout = findViewById(R.id.layout_main, rootView, FrameLayout.class);
        // Clearing first lets orientationChanged call this again without stacking duplicate
        // panels.
        layout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Each panel is inflated without a parent, so it takes FrameLayout's default layout params
        // when added below.
        View layout_keys_empty = inflater.inflate(R.layout.include_keys_empty, null);
        View layout_keys_exist = inflater.inflate(R.layout.include_keys_exist, null);
        View layout_app_blocked = inflater.inflate(R.layout.include_app_blocked, null);
        layout.addView(layout_keys_empty);
        layout.addView(layout_keys_exist);
        layout.addView(layout_app_blocked);
        // init looks views up from rootView, so the panels have to be added before it runs.
        init(rootView);
    }

    public void checkDeepLink() {
        final DeepLink deepLink = getMainActivity().getSharedSystem().getDeepLink();
        if (deepLink != null && deepLink.getInit() == DeepLink.State.INIT && !getPayControl().isEmpty()) {
            // When the link names a user, transactions open only if a stored key has that user ID
            // (compared ignoring case); a list error does nothing, and no match drops the link so
            // that it cannot take over a later confirmation.
            if (deepLink.isUserExist()) {
                getPayControl().listKeys(new PCListKeysCallback() {
                    public void success(KeyInfo[] keys) {
                        boolean userKeyExists = false;
                        for (KeyInfo keyInfo : keys) {
                            if (keyInfo.getUserId().equalsIgnoreCase(deepLink.getUser_id())) {
                                userKeyExists = true;
                                break;
                            }
                        }
                        if (userKeyExists) {
                            MainFragment.this.openConfirmTransactionsWithDelay();
                        } else {
                            getMainActivity().getSharedSystem().setDeepLink(null);
                        }
                    }

                    public void error(PCError error) {
                    }
                });
            } else {
                openConfirmTransactionsWithDelay();
            }
        }
    }

    private void openConfirmTransactionsWithDelay() {
        // Navigation runs on the activity's handler 250 ms later instead of immediately.
        getMainActivity().getHandler().postDelayed(new Runnable() {
            public void run() {
                MainFragment.this.openConfirmTransactions();
            }
        }, 250);
    }

    private void init(View rootView) {
        this.layout_keys_empty = findViewById(R.id.layout_keys_empty, rootView);
        this.layout_keys_exist = findViewById(R.id.layout_keys_exist, rootView);
        this.layout_app_blocked = findViewById(R.id.layout_app_blocked, rootView);
        this.txt_keys_exist_you_have = findTextViewById(R.id.txt_keys_exist_you_have, rootView);
        this.txt_keys_exist_budge = findTextViewById(R.id.txt_keys_exist_budge, rootView);
        this.txt_keys_exist_operations = findTextViewById(R.id.txt_keys_exist_operations, rootView);
        this.txt_app_blocked = findTextViewById(R.id.txt_app_blocked, rootView);
        // The laser starts here and is stopped in onDestroyView and before rebuilding in
        // orientationChanged.
        this.laser = new Laser(findViewById(R.id.layout_aim, rootView), findImageViewById(R.id.img_laser, rootView));
        this.laser.start();
        this.btn_scan = findViewById(R.id.btn_scan, rootView, TextView.class);
        this.btn_scan.setOnClickListener(this);
        this.btn_confirm = findViewById(R.id.btn_confirm, rootView, TextView.class);
        this.btn_confirm.setOnClickListener(this);
    }

    public void updatePush() {
        // Nothing changes while the app is blocked. With 0 pending pushes the button shows
        // btn_check and the line shows txt_you_have_zero. With 3, the button shows btn_confirm,
        // the badge shows "3", and Utils.pluralToString picks the operations wording from
        // array_new_push. The null checks cover calls made before init.
        if (!SharedUtils.getInstance().isBlockApp()) {
            LogSystem.e(getLogTag(), "updatePush");
            int pushCount = getMainActivity().getSharedSystem().getAllPushCount();
            if (this.btn_confirm != null) {
                this.btn_confirm.setText(pushCount == 0 ? R.string.btn_check : R.string.btn_confirm);
            }
            if (this.txt_keys_exist_you_have != null) {
                this.txt_keys_exist_you_have.setText(pushCount == 0 ? R.string.txt_you_have_zero : R.string.txt_you_have);
            }
            if (this.txt_keys_exist_budge != null) {
                this.txt_keys_exist_budge.setText("" + pushCount);
            }
            if (this.txt_keys_exist_operations != null) {
                String[] newPush = getResources().getStringArray(R.array.array_new_push);
                this.txt_keys_exist_operations.setText(Utils.pluralToString(pushCount, newPush, false));
            }
        }
    }

    public void onDestroyView() {
        this.laser.stop();
        super.onDestroyView();
    }

    public void checkList(boolean isRetry) {
        try {
            // The blocked state takes precedence over the key state.
            if (SharedUtils.getInstance().isBlockApp()) {
                blockedApp(SharedUtils.getInstance().isRooted());
                return;
            }
            boolean isEmpty = getMainActivity().getPayControl().isEmpty();
            // Exactly one of the empty and non-empty layouts shows.
            this.layout_keys_empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            this.layout_keys_exist.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            this.layout_app_blocked.setVisibility(View.GONE);
        } catch (Exception ex) {
            // If this throws while isRetry is true, one more attempt runs 1000 ms later with
            // isRetry false, and a failure on that attempt is rethrown.
            ex.printStackTrace();
            if (isRetry) {
                getMainActivity().getHandler().postDelayed(new Runnable() {
                    public void run() {
                        MainFragment.this.checkList(false);
                    }
                }, 1000);
                return;
            }
            throw ex;
        }
    }

    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_main);
        setLogTag("MainFragment");
    }

    public void updateUI() {
        getMainActivity().showToolbarShadow(View.VISIBLE);
        getMainActivity().backBtn(false, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle(R.string.title_main);
        getMainActivity().backgroundColorToolbar(this);
        checkList(true);
        updatePush();
        enableButtons(true, this.btn_scan, this.btn_confirm);
    }

    public boolean close() {
        // Returning false leaves the back press unhandled by this screen.
        return false;
    }

    protected void pause() {
    }

    protected void click(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                openConfirmTransactions();
                return;
            case R.id.btn_scan:
                // Both buttons are disabled before the scanner opens. updateUI enables them again
                // when this screen is refreshed.
                enableButtons(false, this.btn_scan, this.btn_confirm);
                getMainActivity().openQRScanner(true);
                return;
            default:
                return;
        }
    }

    private void openConfirmTransactions() {
        // Disabled here to block a second tap while the confirmation screen opens.
        enableButtons(false, this.btn_scan, this.btn_confirm);
        FragmentSystem.openConfirmTransactions(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Open, FragmentSystem.TypeAnimateFragment.Right);
    }

    public void orientationChanged() {
        // The views are rebuilt for the new orientation, then visibility and the push counts are
        // applied again because the new views start in their layout defaults. The old views'
        // laser is stopped first.
        this.laser.stop();
        initInterface(getView(), null);
        checkList(true);
        updatePush();
    }

    public void blockedApp(boolean isRooted) {
        // Hides both key panels and shows the blocked one, with the root-detected message when
        // isRooted is true and the spy-detected message otherwise.
        this.layout_keys_empty.setVisibility(View.GONE);
        this.layout_keys_exist.setVisibility(View.GONE);
        this.layout_app_blocked.setVisibility(View.VISIBLE);
        this.txt_app_blocked.setText(isRooted ? R.string.error_main_root_detected : R.string.error_main_spy_detected);
    }
}
