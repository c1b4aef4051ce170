/*
 * First step of adding a key, where the user enters a name. The name must be non-empty after
 * trimming and must not match, ignoring case, any key already in PayControl storage. If
 * SharedUtils already holds a key name when the screen opens, that name is prefilled, and the
 * stored key of that name is renamed with Constants.TEMP_KEY appended. close renames that key back
 * and removes the theme. A valid name is saved to SharedUtils, and then either the password screen
 * or the protection choice screen opens, depending on the key's policy and fingerprint options.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCListKeysCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class AddKeyEnterNameFragment extends CPFragment {

    private EditText et_enter_name;
    private AppCompatTextView btn_continue;

    /**
     * Key found under the prefilled name. It carries the temporary suffix while this screen is
     * open and gets its name back in close.
     */
    private PCKey oldKey;
    private String oldKeyName;

    private String key_name;

    private void setEnableBtn(boolean enable) {
        // The button stays disabled while the field is empty, whatever enable says.
        btn_continue.setEnabled(enable && et_enter_name.getText().length() != 0);
        setBackgroundForBtn(btn_continue);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_add_key_enter_name);
        setLogTag("AddKeyEnterNameFragment");
    }

    @Override
    public boolean close() {

        getThemeHelper().removeTheme();
        if (oldKey != null)
            oldKey.rename(oldKeyName);

        // Returning false leaves the back navigation itself to the caller.
        return false;

    }

    @Override
    public void updateUI() {

        enableButtons(!et_enter_name.getText().toString().isEmpty(), btn_continue);
        getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
        getMainActivity().setTitle("");
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backgroundColorToolbar(this);

    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {

        btn_continue = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);
        // With false the && short-circuits, so et_enter_name, which is assigned below, is not read
        // yet.
        setEnableBtn(false);

        et_enter_name = findViewById(R.id.et_enter_name, view, EditText.class);

        final TextWatcher tw = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the button tracks whether the field is empty.
                setEnableBtn(true);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        };

        et_enter_name.addTextChangedListener(tw);

        final ScrollView scrollview = findViewById(R.id.scrollview, view, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // The listener can fire after the fragment is detached, so the toolbar is touched
                // only while the view exists and the fragment is added and active; the shadow
                // shows once the scroll passes 10 px.
                if (getView() != null && isAdded() && isActive()) {
                    int scrollY = scrollview.getScrollY();
                    getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
                }

            }
        });

        et_enter_name.requestFocus();
        openKeyboard(et_enter_name);

        // A name already held in SharedUtils is treated as a re-save under that same name.
        if (SharedUtils.getInstance().getKeyName() != null) {
            saveKeyWithSameName();
        }

    }

    private void saveKeyWithSameName() {

        oldKeyName = SharedUtils.getInstance().getKeyName();
        et_enter_name.setText(oldKeyName);
        et_enter_name.setSelection(oldKeyName.length());
        // Cleared here so that only confirm sets the name again, after the checks pass.
        SharedUtils.getInstance().setKeyName(null);

        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keyInfos) {
                // The first key whose name matches, ignoring case, is the one taken.
                for (KeyInfo ki : keyInfos) {

                    if (ki.getKeyName().equalsIgnoreCase(oldKeyName)) {
                        oldKey = getPayControl().importFromStorage(ki.getKeyID());
                        break;
                    }

                }

                // The appended suffix keeps this key from matching oldKeyName when
                // checkKeyNameExist runs later.
                if (oldKey != null)
                    oldKey.rename(oldKeyName + Constants.TEMP_KEY);

            }

            @Override
            public void error(PCError pcError) {

            }
        });

    }

    @Override
    protected void click(View v) {

        switch (v.getId()) {

            case R.id.btn_continue:
                confirm();
                break;

            default:
                break;
        }
    }

    public interface OnKeyExistKeyListener {
        public void keyExist(boolean exist);
    }

    /**
     * Lists all keys asynchronously and reports to the listener whether any name matches, ignoring
     * case; a listing error is reported as not existing.
     */
    private void checkKeyNameExist(final String key_name, final OnKeyExistKeyListener listener) {

        getPayControl().listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keysInfo) {

                boolean res = false;
                for (KeyInfo ki : keysInfo) {

                    if (ki.getKeyName().equalsIgnoreCase(key_name)) {
                        res = true;
                        break;
                    }

                }

                if (listener != null)
                    listener.keyExist(res);

            }

            @Override
            public void error(PCError pcError) {

                if (listener != null)
                    listener.keyExist(false);

            }
        });

    }

    private int checkKeyName(String keyName) {

        // 0 means the name is usable; 6 is passed on to showError as a PCError code for an empty
        // name.
        return (keyName != null && keyName.length() != 0 ? 0 : 6);

    }

    private void confirm() {

        // The button is disabled during the asynchronous check, and showError enables it again
        // based on the text.
        enableButtons(false, btn_continue);

        Utils.hideSoftKeyboard(getActivity());

        // The name is trimmed, so a whitespace-only entry fails checkKeyName.
        key_name = et_enter_name.getText().toString().trim();

        int res = checkKeyName(key_name);
        if (res == 0) {

            checkKeyNameExist(key_name, new OnKeyExistKeyListener() {
                @Override
                public void keyExist(boolean exist) {
                    // Code 11 is passed to PCError to report the name clash.
                    if (exist)
                        showError(11);
                    else {

                        SharedUtils.getInstance().setKeyName(key_name);

                        // With a positive password policy and no usable fingerprint option, the
                        // choice step is skipped and the password screen opens directly; every
                        // other case opens the protection choice screen.
                        if (SharedUtils.getInstance().getCurrentKey().getPasswordPolicy() > 0) {
                            if (!getMainActivity().isFingerprintAuthAvailable() || SharedUtils.getInstance().getCurrentKey().isDenyStoreWithOSProtection()) {
                                FragmentSystem.openAddKeyEnterPasswordFragment(null, getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);
                                return;
                            }
                        }


                        FragmentSystem.openAddKeyChooseProtectionFragment(getMainActivity().getSupportFragmentManager(), FragmentSystem.TypeOpenFragment.Show, FragmentSystem.TypeAnimateFragment.Right);

                    }
                }
            });

        } else {
            showError(res);
        }

    }

    private void showError(int err) {

        // Re-enables the button if the field has text, then shows the message PCError gives for
        // the code; types 7 and 12 go through getMainActivity(), all others through
        // MainActivity.getActivity().
        enableButtons(!et_enter_name.getText().toString().isEmpty(), btn_continue);

        PCError error = new PCError(err);

        if (error.getType() == 7 || error.getType() == 12)
            getMainActivity().showSnack(error.getMessage());
        else
            MainActivity.getActivity().showSnack(error.getMessage());

    }

    @Override
    public void orientationChanged() {

        findViewById(R.id.scrollview, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0, (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);
        findViewById(R.id.layout_add_key_content, getView()).setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side), (int) getResources().getDimension(R.dimen.margin_input_layouts_top), (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);

        ImageView imgLogo = findImageViewById(R.id.img_add_key_logo, getView());
        imgLogo.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(imgLogo, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));

        edittextOrientationChange(et_enter_name, 0);
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);

        // Restores the button state from the current text after the orientation styles are
        // reapplied.
        setEnableBtn(true);

    }

    @Override
    protected void pause() {

    }
}
