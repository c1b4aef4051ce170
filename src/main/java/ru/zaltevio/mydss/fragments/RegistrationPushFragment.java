/*
 * Collects the password for a PCKey passed in the arguments and, once the key accepts it, starts
 * device registration for that key. The key is read in initInterface and used by every later step.
 * Typing toggles the continue button, and both the Done key and the button lead to confirm.
 * confirm rejects an empty password and a blocked key before calling submitPassword. A successful
 * submission clears the stored invalid submissions and hands off to checkHandle, while a failure
 * re-enables input and reports the error; hideUIForFingerPrint, a CheckFingerprintFragment hook,
 * can hide the password field and continue row.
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

import com.safetech.paycontrol.sdk.PCKey;
import com.safetech.paycontrol.sdk.utils.PCError;
import com.safetech.paycontrol.sdk.utils.PCSimpleCallback;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class RegistrationPushFragment extends CheckFingerprintFragment {

    private EditText et_enter_pwd;
    private AppCompatTextView btn_continue;
    private View layout_continue;
    /**
     * Key whose password is being entered; it is set in initInterface from the "data" argument and
     * read by confirm, checkHandle and the SDK callbacks, so those rely on initInterface having
     * run first.
     */
    private PCKey currentkey;


    @Override
    protected void initInterface(View view, final Bundle savedInstanceState) {
        // The arguments must carry a serialized PCKey under "data"; without a bundle this line
        // throws, and without the entry the getKeyName call on the next line throws.
        currentkey = (PCKey) getArguments().getSerializable("data");

        TextView txt_input_password_key_name = findViewById(R.id.txt_input_password_key_name,
                view, TextView.class);
        txt_input_password_key_name.setText(currentkey.getKeyName());

        et_enter_pwd = findViewById(R.id.et_enter_pwd, view, EditText.class);
        // Done on the keyboard submits exactly as the continue button does, but only while the
        // field is enabled, which stops a second submission during a running one. Returning false
        // leaves the event unconsumed, so the EditText's default Done handling still runs.
        et_enter_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (et_enter_pwd.isEnabled()) {
                        confirm(et_enter_pwd.getText().toString());
                    }
                }
                return false;
            }
        });
        et_enter_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Continue is enabled only while the field holds at least one character: typing
                // "a" enables it, and deleting that character disables it again.
                setEnableBtn(s.length() > 0);
            }
        });

        btn_continue = findViewById(R.id.btn_continue, view, AppCompatTextView.class);
        btn_continue.setOnClickListener(this);

        layout_continue = findViewById(R.id.layout_continue, view);
        // The key name goes to checkTypeKey from the base class before the button state is first
        // set.
        checkTypeKey(currentkey.getKeyName());
        // Starts disabled because the field is empty here; updateUI, the error callback and
        // orientationChanged later recompute it from the text length.
        setEnableBtn(false);

        final ScrollView scrollview = findViewById(R.id.scrollview, view, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The listener stays on the view tree, so it checks that the fragment still has a
                // view, is added and is active before touching the activity.
                if ((getView() != null) && isAdded() && isActive()) {
                    int y = scrollview.getScrollY();
                    // The shadow appears once the content has scrolled more than 10 pixels: a
                    // scrollY of 11 shows it, and 10 or 0 hides it.
                    getMainActivity().showToolbarShadow((y > 10) ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * setBackgroundForBtn is called after every enable change, so the button's background is
     * reapplied for its new state.
     */
    private void setEnableBtn(boolean bEnabled) {
        btn_continue.setEnabled(bEnabled);
        setBackgroundForBtn(btn_continue);
    }

    /**
     * Runs after a successful submission: FragmentSystem.keyDown is called first, then the
     * activity registers the device with the unlocked key; the null check skips registration when
     * no key is set.
     */
    public void checkHandle() {
        FragmentSystem.keyDown();
        if (currentkey != null) {
            MainActivity.getActivity().doRegistrationDevice(currentkey);
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_registration_push);
        setLogTag(RegistrationPushFragment.class.getSimpleName());
    }

    /**
     * Hides both the password field and the continue row, so no password can be typed on this
     * screen.
     */
    @Override
    protected void hideUIForFingerPrint() {
        et_enter_pwd.setVisibility(View.GONE);
        layout_continue.setVisibility(View.GONE);
    }

    @Override
    protected void confirm(String pwd) {
        hideKeyboard();
        if (pwd.isEmpty()) {
            getMainActivity().showSnack(R.string.error_input_password_empty);
        } else if (getSharedSystem().isKeyBlocked(currentkey)) {
            getMainActivity().showSnack(R.string.error_input_password_submission_blocked);
        } else {
            // The field too, so Done cannot submit again while the submission is running.
            enableButtons(false, btn_continue, et_enter_pwd);
            currentkey.submitPassword(pwd, new PCSimpleCallback() {
                @Override
                public void success() {
                    // Re-enables the field that was disabled before the call, then moves on to
                    // registration.
                    et_enter_pwd.setEnabled(true);
                    // A password the key accepts clears the invalid submissions stored under this
                    // key name.
                    getSharedSystem().clearInvalidPasswordSubmissions(currentkey.getKeyName());
                    checkHandle();
                }

                @Override
                public void error(PCError e) {
                    et_enter_pwd.setEnabled(true);
                    // The button is restored from the current text, so the typed password can be
                    // resubmitted at once.
                    setEnableBtn(et_enter_pwd.length() > 0);

                    // Error type 26 goes to the activity's checksum error display; every other
                    // error is passed to checkError together with the key.
                    if (e.getType() == 26) {
                        getMainActivity().showChecksumError();
                    } else {
                        checkError(currentkey);
                    }
                }
            });
        }
    }

    @Override
    public void updateUI() {
        // The base update runs first, then the button is derived again from the text, for example
        // when the screen is shown again with text still in the field.
        super.updateUI();
        setEnableBtn(et_enter_pwd.length() > 0);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        // The toolbar shows a close icon as its back button and an empty title.
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {
        super.pause();
    }

    @Override
    protected void click(View view) {
        // Only the continue button is handled; it submits the current text through the same
        // confirm path as Done.
        switch (view.getId()) {
            case R.id.btn_continue:
                confirm(et_enter_pwd.getText().toString());
                break;
            default:
                break;
        }
    }

    /**
     * Re-applies paddings, margins, text styles and images from resources, so the layout takes the
     * dimensions for the current orientation. It ends by recomputing the button state from the
     * text length.
     */
    @Override
    public void orientationChanged() {
        View scrollview = findViewById(R.id.scrollview, getView());
        scrollview.setPadding((int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0);

        View layout_enter_pwd_content = findViewById(R.id.layout_enter_pwd_content, getView());
        layout_enter_pwd_content.setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_top),
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0);

        TextView txt_enter_pwd_title = findTextViewById(R.id.txt_enter_pwd_title, getView());
        txt_enter_pwd_title.setTextAppearance(getContext(), R.style.StyleTxtChooseKey);
        txt_enter_pwd_title.setText(R.string.txt_input_password);
        setMargin(txt_enter_pwd_title,
                0,
                (int) getResources().getDimension(R.dimen.margin_enter_key_layout_top),
                0,
                (int) getResources().getDimension(R.dimen.margin_choose_key_bottom));

        ImageView img_enter_pwd_key = findImageViewById(R.id.img_enter_pwd_key, getView());
        img_enter_pwd_key.setImageResource(R.drawable.ic_key_red_small);
        setMargin(img_enter_pwd_key,
                0,
                (int) getResources().getDimension(R.dimen.margin_enter_key_key_top),
                0,
                0);

        TextView txt_input_password_key_name = findTextViewById(R.id.txt_input_password_key_name, getView());
        txt_input_password_key_name.setTextAppearance(getContext(), R.style.StyleTxtChooseKeyName);
        setMargin(txt_input_password_key_name,
                0,
                (int) getResources().getDimension(R.dimen.margin_enter_key_et_top),
                0,
                0);

        TextView txt_enter_pwd_key_hint = findTextViewById(R.id.txt_enter_pwd_key_hint, getView());
        txt_enter_pwd_key_hint.setTextAppearance(getContext(), R.style.StyleTxt);
        setMargin(txt_enter_pwd_key_hint,
                0,
                (int) getResources().getDimension(R.dimen.margin_btn_bottom),
                0,
                0);

        edittextOrientationChange(et_enter_pwd, (int) getResources().getDimension(R.dimen.margin_enter_key_et_top));
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);
        setEnableBtn(et_enter_pwd.length() > 0);
    }

    @Override
    public boolean close() {
        return false;
    }

}
