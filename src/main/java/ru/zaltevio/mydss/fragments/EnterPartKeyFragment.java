/*
 * Takes the user's typed part of a key and combines it with the key currently being added, then
 * moves on to naming the key. The continue button is enabled only while the field holds text, and
 * both the button and the keyboard's Done action go through confirm. A scroll listener shows the
 * toolbar shadow once the form scrolls.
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

import com.safetech.paycontrol.sdk.utils.PCError;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.SharedUtils;

public class EnterPartKeyFragment extends CPFragment {

    private EditText et_enter_part_key;
    private AppCompatTextView btn_continue;


    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_enter_part_key);
        setLogTag("EnterPartKeyFragment");
    }

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        et_enter_part_key = (EditText) findViewById(R.id.et_enter_part_key, view);
        et_enter_part_key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Checking the field itself stops Done from sending again while it is
                    // disabled; returning false leaves the default handling of the editor action
                    // in place.
                    if (et_enter_part_key.isEnabled()) {
                        confirm();
                    }
                }
                return false;
            }
        });
        et_enter_part_key.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check runs on raw length, so text made only of spaces still enables the
                // button; confirm catches that after trimming.
                if (s.length() > 0) {
                    setEnableBtn(true);
                } else {
                    setEnableBtn(false);
                }
            }
        });
        btn_continue = (AppCompatTextView) findViewById(R.id.btn_continue, view);
        btn_continue.setOnClickListener(this);
        setEnableBtn(false);
        et_enter_part_key.requestFocus();
        openKeyboard(et_enter_part_key);
        final ScrollView scrollview = findViewById(R.id.scrollview, view, ScrollView.class);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Scroll events can still arrive after the fragment is detached or inactive, so
                // they are ignored then to avoid touching the activity.
                if (getView() == null || !isAdded() || !isActive()) {
                    return;
                }
                int scrollY = scrollview.getScrollY(); // For ScrollView
                // The shadow appears once the form is scrolled more than 10 pixels, and it is GONE
                // at or below that.
                getMainActivity().showToolbarShadow(scrollY > 10 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void setEnableBtn(boolean enable){
        btn_continue.setEnabled(enable);
        // The background is refreshed right after the enabled state changes, so the button looks
        // the way its state says.
        setBackgroundForBtn(btn_continue);
    }

    private void confirm() {
        // The button is disabled before the work starts so that a second tap cannot combine the
        // key twice.
        enableButtons(false, btn_continue);
        hideKeyboard();
        String partKey = et_enter_part_key.getText().toString().trim();
        if (partKey.isEmpty()) {
            getMainActivity().showSnack(R.string.error_input_part_key_empty);
        } else {
            // combineKey returns 0 on success. Any other value is an error code that PCError turns
            // into the message shown in the snack bar.
            int error = SharedUtils.getInstance().getCurrentKey().combineKey(partKey);
            if (error == 0) {
                // This screen is popped before the naming screen opens, so going back from there
                // skips it.
                FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.One);
                FragmentSystem.openAddKeyEnterNameFragment(
                        MainActivity.getActivity().getSupportFragmentManager()
                        , FragmentSystem.TypeOpenFragment.Show
                        , FragmentSystem.TypeAnimateFragment.Right);
            } else {
                MainActivity.getActivity().showSnack(new PCError(error).getMessage());
            }
        }
    }

    @Override
    public void updateUI() {
        // Re-evaluated here because confirm may have disabled the button before the user returned
        // to this screen.
        setEnableBtn(et_enter_part_key.length() > 0);
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().backBtn(true, R.drawable.ic_close);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {

    }

    @Override
    public boolean close() {
        // Leaving removes the theme applied for the key being added; returning false leaves the
        // rest of the close handling to the caller.
        getThemeHelper().removeTheme();
        return false;
    }

    @Override
    protected void click(View v) {
        int id = v.getId();
        if(id == R.id.btn_continue){
            confirm();
        }
    }

    @Override
    public void orientationChanged() {
        View scrollview = findViewById(R.id.scrollview, getView());
        scrollview.setPadding(
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0,
                (int) getResources().getDimension(R.dimen.margin_input_layouts_side),
                0);
        View layout_add_part_key_content = findViewById(R.id.layout_add_part_key_content, getView());
        layout_add_part_key_content.setPadding(
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                (int) getResources().getDimension(R.dimen.margin_input_layouts_top),
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0);

        ImageView img_add_part_key_logo = findImageViewById(R.id.img_add_part_key_logo, getView());
        img_add_part_key_logo.setImageResource(R.drawable.img_key_cloud_big);
        setMargin(img_add_part_key_logo, 0,
                (int) getResources().getDimension(R.dimen.margin_add_key_img_top),
                0,
                (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));
        edittextOrientationChange(et_enter_part_key, 0);
        btnOrientationChange(btn_continue, R.style.StyleBlueBtn, true);
        // btnOrientationChange restyles the button, so its enabled state and background are
        // applied again from the field's current text.
        setEnableBtn(et_enter_part_key.length() > 0);
    }
}
