/*
 * Shows a one-field input dialog in three modes: renaming a key, entering the current password,
 * and entering a new password. The caller sets the key, callback and type first. setAttr picks the
 * layout from the type, and initInterface wires the field and buttons and sets each mode's texts.
 * The positive button, the keyboard's Done action and the negative button all report to the
 * DialogCallback. The positive path does not dismiss the dialog; the callback receives it and
 * decides.
 */
package ru.zaltevio.mydss.dialogs;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.safetech.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.R;

public class SimpleDialog extends CPDialogFragment {
    /**
     * Receives the outcome. The positive call carries the dialog itself, the key given to setKey
     * and the typed text, which may be empty in the password modes.
     */
    public interface DialogCallback {
        void btnPositiveClick(DialogFragment dialog, KeyInfo key, String value, DialogType type);
        void btnNegativeClick(DialogType type);
    }

    public enum DialogType {
        ChangeName,
        CurrentPassword,
        ChangePassword,
    }


    protected DialogCallback callback;
    protected KeyInfo key;
    protected DialogType type;

    public void setKey(KeyInfo key){
        this.key = key;
    }
    public void setDialogCallback(DialogCallback callback){
        this.callback = callback;
    }
    public void setType(DialogType type){
        this.type = type;
    }
    /**
     * Falls back to ChangeName when no type was set and stores it, so later reads agree with the
     * first one.
     */
    public DialogType getType(){
        if(type == null)
            type = DialogType.ChangeName;
        return type;
    }

    protected TextView txt_dialog_title, btn_dialog_positive, btn_dialog_negative;
    protected EditText et_dialog_value;

    private LinearLayout popup_dialog_content_layout, popup_dialog_sub_content_layout, popup_dialog_btn_layout;

    @Override protected void initInterface(View view) {
        popup_dialog_content_layout = findViewById(R.id.popup_dialog_content_layout, view, LinearLayout.class);
        popup_dialog_sub_content_layout = findViewById(R.id.popup_dialog_sub_content_layout, view, LinearLayout.class);
        popup_dialog_btn_layout = findViewById(R.id.popup_dialog_btn_layout, view, LinearLayout.class);

        txt_dialog_title = findViewById(R.id.txt_dialog_title, view, TextView.class);

        et_dialog_value = findViewById(R.id.et_dialog_value, view, EditText.class);
        // Done on the soft keyboard submits like the positive button, but not while the field is
        // disabled. Returning false leaves the action unconsumed for default handling.
        et_dialog_value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                if (actionID == EditorInfo.IME_ACTION_DONE) {
                    if (et_dialog_value.isEnabled()) {
                        send();
                    }
                }
                return false;
            }
        });
        et_dialog_value.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // In ChangeName mode an empty name disables saving, while the password modes keep
                // the button enabled even for empty text. btn_dialog_positive is assigned further
                // down, which works because the watcher only fires on later edits.
                btn_dialog_positive.setEnabled(!s.toString().isEmpty() || getType() != DialogType.ChangeName);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        et_dialog_value.requestFocus();
        openKeyboard(et_dialog_value);

        btn_dialog_positive = findViewById(R.id.btn_dialog_positive, view, TextView.class);
        // The initial state mirrors the watcher: the field starts empty, so only ChangeName starts
        // disabled.
        btn_dialog_positive.setEnabled(getType() != DialogType.ChangeName);
        btn_dialog_positive.setOnClickListener(this);

        btn_dialog_negative = findViewById(R.id.btn_dialog_negative, view, TextView.class);
        btn_dialog_negative.setOnClickListener(this);

        // Both password modes share a title and differ in hint and button label, so the flow goes
        // current password with Next, then new password with Done.
        switch (getType()) {
            case ChangeName:
                txt_dialog_title.setText(R.string.txt_change_name);
                et_dialog_value.setHint(R.string.hint_key_name);
                btn_dialog_positive.setText(R.string.btn_save);
                break;
            case CurrentPassword:
                txt_dialog_title.setText(R.string.txt_change_password);
                et_dialog_value.setHint(R.string.hint_current_password);
                btn_dialog_positive.setText(R.string.btn_next);
                break;
            case ChangePassword:
                txt_dialog_title.setText(R.string.txt_change_password);
                et_dialog_value.setHint(R.string.hint_new_password);
                btn_dialog_positive.setText(R.string.btn_done);
                break;
        }
    }

    /**
     * Repeats the empty-name rule because the Done action reaches here even while the positive
     * button is disabled.
     */
    protected void send(){
        String value = et_dialog_value.getText().toString();
        if(value.isEmpty() && getType() == DialogType.ChangeName)
            return;
        // The keyboard is hidden before the callback runs. The callback gets the raw type field,
        // which is still null if setType was never called.
        hideKeyboard();
        if(callback != null)
            callback.btnPositiveClick(this, key, value, type);
    }

    /**
     * Reads the field rather than getType, so a type still null here selects dialog_pwd_simple
     * while the texts later fall back to ChangeName; set the type before this runs.
     */
    @Override protected void setAttr(){
        setFragmentLayoutId(type == DialogType.ChangeName ? R.layout.dialog_simple : R.layout.dialog_pwd_simple);
        setLogTag("DialogFragment");
        setStyle(R.style.DialogTheme);
    }

    @Override protected void click(View v) {
        switch (v.getId()){
            // The callback is told first, then the keyboard is hidden and the dialog closed, so
            // the callback runs while the dialog is still showing.
            case R.id.btn_dialog_negative:
                if(callback != null)
                    callback.btnNegativeClick(type);
                hideKeyboard();
                this.dismiss();
                break;
            case R.id.btn_dialog_positive:
                send();
                break;
        }
    }

    /**
     * Re-reads every padding, margin and text style from resources, so configuration-specific
     * values are applied to the existing views. getDimension returns pixels as a float, and the
     * casts drop the fraction.
     */
    @Override public void orientationChanged() {
        popup_dialog_content_layout.setPadding((int)getResources().getDimension(R.dimen.margin_dialog_layout),
                (int)getResources().getDimension(R.dimen.margin_dialog_layout_top),
                (int)getResources().getDimension(R.dimen.margin_dialog_layout), 0);
        popup_dialog_sub_content_layout.setPadding((int)getResources().getDimension(R.dimen.padding_dialog_layout),
                (int)getResources().getDimension(R.dimen.padding_dialog_layout),
                (int)getResources().getDimension(R.dimen.padding_dialog_layout),
                (int)getResources().getDimension(R.dimen.padding_dialog_layout));
        popup_dialog_btn_layout.setPadding(0, (int)getResources().getDimension(R.dimen.margin_dialog_btn_layout_top), 0, 0);

        txt_dialog_title.setTextAppearance(getContext(), R.style.StyleTxtDialogTitle);

        et_dialog_value.setTextAppearance(getContext(), R.style.StyleEdittext);
        // The cast requires the field's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)et_dialog_value.getLayoutParams();
        params.setMargins(0, (int)getResources().getDimension(R.dimen.margin_dialog_et_top), 0, 0);
        et_dialog_value.setLayoutParams(params);
        et_dialog_value.setPadding(0, (int)getResources().getDimension(R.dimen.padding_edittext),
                (int)getResources().getDimension(R.dimen.padding_edittext_side), (int)getResources().getDimension(R.dimen.padding_edittext));

        btn_dialog_positive.setTextAppearance(getContext(), R.style.StyleTxtDialogBtn);
        btn_dialog_negative.setTextAppearance(getContext(), R.style.StyleTxtDialogBtn);
        // Each button gets side spacing on one edge only: the negative on its right, the positive
        // on its left.
        btn_dialog_negative.setPadding(0, (int)getResources().getDimension(R.dimen.padding_dialog_btn_top),
                (int)getResources().getDimension(R.dimen.padding_dialog_btn_side), (int)getResources().getDimension(R.dimen.padding_dialog_btn_top));
        btn_dialog_positive.setPadding((int)getResources().getDimension(R.dimen.padding_dialog_btn_side),
                (int)getResources().getDimension(R.dimen.padding_dialog_btn_top), 0, (int)getResources().getDimension(R.dimen.padding_dialog_btn_top));
    }
}
