/*
 * Collects a password entered twice for a key, then either continues adding a new key or changes
 * the password of a key already in SDK storage. A KeyInfo passed in the "data" argument selects
 * the password-change path. When it is absent, the key name and password policy come from the
 * current key in SharedUtils, and the base class's confirm(ProtectionItem, String) validates,
 * registers and stores the key. Text watchers and the keyboard Done action drive setEnableBtn and
 * confirm. Back navigation returns to the protection-choice screen with the same key info.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.KeyInfo;
import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fingerprint.ProtectionItem;
import ru.zaltevio.mydss.utils.FragmentState;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;
import ru.zaltevio.mydss.utils.SharedUtils;
import ru.zaltevio.mydss.utils.Utils;

public class AddKeyEnterPasswordFragment extends AddKeyFragment {

    /**
     * The button needs both fields to be non-empty, and confirm requires their trimmed texts to be
     * equal.
     */
    private EditText et_enter_pwd, et_enter_repeat_pwd;
    /**
     * Key info from the "data" argument; null means a new key is being added rather than an
     * existing key's password being changed.
     */
    private KeyInfo key;
    private AppCompatTextView btn_continue;
    /**
     * A single line serves both the policy hint and the errors; showNormal and showError write to
     * it in different colors.
     */
    private TextView txt_error_pwd;

    /**
     * Проверяет все поля на корректность. Если все поля корректны, то активирует кнопку, иначе
     * блокирует.
     * @param checkFields false - кнопка блокируется без проверки полей.
     */
    private void setEnableBtn(boolean checkFields) {
        // With false, the button is disabled whatever the fields hold. With true, it is enabled
        // only if both fields hold at least one character, untrimmed, so a field of spaces still
        // counts.
        boolean isEnable = checkFields;
        if (checkFields) {
            if (et_enter_pwd.getText().length() == 0 || et_enter_repeat_pwd.getText().length() == 0) {
                isEnable = false;
            }
        }
        btn_continue.setEnabled(isEnable);
        setBackgroundForBtn(btn_continue);
        // Every call resets the message line to the policy hint, so an error shown earlier
        // disappears as soon as the user edits either field.
        showNormal(getPolicyMessage());
    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        // Arguments must be set, but the "data" entry may be missing, which leaves key null and
        // selects the new-key flow.
        key = (KeyInfo) getArguments().getSerializable("data");
        txt_error_pwd = findViewById(R.id.txt_error_pwd, view, TextView.class);
        btn_continue = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);
        // The button starts disabled because both fields are still empty at this point.
        setEnableBtn(false);
        // The policy is stored before super.initInterface runs at the end, because the base method
        // shows getPolicyMessage, which reads it.
        setPasswordPolicy(key == null ? SharedUtils.getInstance().getCurrentKey().getPasswordPolicy()
                : key.getPasswordPolicy());
        TextView txt_key_name = findTextViewById(R.id.txt_key_name, view);
        txt_key_name.setText(key == null ? SharedUtils.getInstance().getKeyName() : key.getKeyName());
        et_enter_pwd = findViewById(R.id.et_enter_pwd, view, EditText.class);
        et_enter_repeat_pwd = findViewById(R.id.et_enter_repeat_pwd, view, EditText.class);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // An edit in either field re-checks both fields, so one watcher instance serves
                // both.
                setEnableBtn(true);
            }
        };
        et_enter_pwd.addTextChangedListener(watcher);
        et_enter_repeat_pwd.addTextChangedListener(watcher);
        et_enter_repeat_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Return false so the Done action is not consumed; confirm() runs first if the
                    // continue button is enabled.
                    if (btn_continue.isEnabled()) {
                        confirm();
                    }
                }
                return false;
            }
        });
        final ScrollView scrollview =  findViewById(R.id.scrollview, view, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The listener stays registered on the view tree observer, so it checks that the
                // fragment still has a view, is added and is active before touching the activity.
                if (getView() != null && isAdded() && isActive()) {
                    int scrollY = scrollview.getScrollY();
                    // The toolbar shadow appears once the content has scrolled past 10 px: a
                    // scrollY of 11 shows it, while 10 or less hides it.
                    getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
                }
            }
        });
        et_enter_pwd.requestFocus();
        openKeyboard(et_enter_pwd);
        // The base initInterface runs last, after setPasswordPolicy, so the hint it shows uses
        // this key's policy.
        super.initInterface(view, savedInstanceState);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_add_key_enter_password);
        setLogTag("AddKeyEnterPasswordFragment");
    }

    @Override
    protected void pause() {

    }

    @Override
    public void updateUI() {
        // The button state is re-evaluated from the current field contents each time the UI is
        // refreshed.
        setEnableBtn(true);
        getMainActivity().backBtn(true, R.drawable.ic_arrow_back);
        getMainActivity().setTitle("");
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    public boolean close() {
        // Goes back in Reverse mode to the protection-choice screen, handing back the same key
        // info, which is null in the new-key flow.
        FragmentSystem.openBackFragment(
                new FragmentState(
                        FragmentSystem.FragmentEnum.AddKeyChooseProtection,
                        FragmentSystem.TypeOpenFragment.Reverse),
                key);
        return true;
    }

    @Override
    protected void click(View view) {
        switch (view.getId()) {
            case R.id.btn_continue:
                confirm();
                break;
        }
    }

    /**
     * Подтверждение выбранного пользователем пароля. Проверка на соответствие политики ключа,
     * проверка на совпадение двух паролей, смена пароля, если пришла сущность ключа.
     */
    private void confirm() {
        // Disables the button at once so a second tap or Done cannot start another confirmation;
        // each path that stays on this screen re-enables it.
        enableButtons(false, btn_continue);
        Utils.hideSoftKeyboard(getActivity());
        // Both values are trimmed, so leading and trailing spaces are neither compared nor saved
        // as part of the password.
        String password = et_enter_pwd.getText().toString().trim();
        String repeatPassword = et_enter_repeat_pwd.getText().toString().trim();
        if (repeatPassword.equals(password)) {
            if (key == null) {
                // In the new-key path the button is re-enabled before handing over, because the
                // base confirm may stay on this screen to show a policy error.
                setEnableBtn(true);
                confirm(new ProtectionItem(SharedUtils.getInstance().getKeyName(), MyEnums.KeyProtectionType.LockClosed), password);
            } else {
                // In the password-change path the key is reloaded from SDK storage by its ID; if
                // it cannot be loaded, the screen closes back to protection choice.
                PCKey importKey = getPayControl().importFromStorage(key.getKeyID());
                if (importKey != null) {
                    // On success, the protection item for this key name is replaced with a
                    // LockClosed one and navigation returns to the key list; on error, the button
                    // is re-enabled and the SDK message is shown in a toast.
                    importKey.updatePassword(key.getKeyID(), password, new PCSimpleCallback() {
                        @Override
                        public void error(PCError error) {
                            setEnableBtn(true);
                            MainActivity.getActivity().toast(error.getMessage());
                        }

                        @Override
                        public void success() {
                            getSharedSystem().changeProtectionItem(
                                    new ProtectionItem(key.getKeyName(), MyEnums.KeyProtectionType.LockClosed)
                            );
                            FragmentSystem.openBackFragment(new FragmentState(
                                    FragmentSystem.FragmentEnum.Keys,
                                    FragmentSystem.TypeOpenFragment.Reverse));
                        }
                    });
                } else {
                    close();
                }
            }
        } else {
            // If the passwords differ, the button is re-enabled and a snackbar reports the
            // mismatch, leaving both fields unchanged.
            setEnableBtn(true);
            getMainActivity().showSnack(R.string.error_input_password_not_match);
        }
    }

    @Override
    public void orientationChanged() {
        // Padding, margins and the image are re-read from resources, which Android resolves for
        // the current configuration, so the layout follows the new orientation.
        findViewById(R.id.scrollview, getView()).setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0, (int) getResources().getDimension(R.dimen.margin_input_layouts_side), 0);
        findViewById(R.id.layout_add_key_content, getView()).setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_top),
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side), 0);
        ImageView img = findImageViewById(R.id.img_add_key_logo, getView());
        img.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(img, 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_top), 0, (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));
        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_add_key_et_top));
        edittextOrientationChange(et_enter_repeat_pwd, (int) getResources().getDimension(R.dimen.margin_add_key_et_top));
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);
        // The button is re-evaluated after btnOrientationChange restyles it, so its enabled state
        // and background match the fields again.
        setEnableBtn(true);
    }

    @Override
    public void showError(String text) {
        txt_error_pwd.setText(text);
        txt_error_pwd.setTextColor(getResources().getColor(R.color.color_red));
    }

    @Override
    public void showNormal(String text) {
        txt_error_pwd.setText(text);
        txt_error_pwd.setTextColor(getResources().getColor(R.color.color_black_transparent_54));
    }
}
