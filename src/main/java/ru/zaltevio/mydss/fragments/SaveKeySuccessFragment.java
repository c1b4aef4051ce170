/*
 * Shows a confirmation screen for a key that has just been saved, with one list row for that key
 * and a close button. The key comes from the "data" argument. initInterface and orientationChanged
 * both call initListItemKey, which rebuilds the row each time. The close button leaves through
 * FragmentSystem.keyDown. The close hook pops this fragment and opens the keys list, first
 * clearing the current theme when the theme helper is empty or holds several keys.
 */
package ru.zaltevio.mydss.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.safetech.paycontrol.sdk.PCKey;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Utils;

public class SaveKeySuccessFragment extends CPFragment {

    /**
     * The saved key from the arguments; only its name is read.
     */
    private PCKey key;

    @Override
    protected void initInterface(View view, Bundle savedInstanceState) {
        key = (PCKey) getArguments().getSerializable("data");
        addOnClickById(R.id.btn_close, view, this);
        initListItemKey(view);
    }

    private void initListItemKey(View view) {
        LinearLayout itemKey = findViewById(R.id.listitem_key_layout, view, LinearLayout.class);
        // The container is emptied first, so repeated calls such as the one from
        // orientationChanged leave exactly one row.
        itemKey.removeAllViews();
        // Inflated without a parent, so the root layout attributes in the row's XML are not
        // applied.
        itemKey.addView(getActivity().getLayoutInflater().inflate(R.layout.listitem_keys, null));

        if (getMainActivity().isTablet()) {
            LogSystem.e(getLogTag(), "old width = " + itemKey.getWidth());
            ViewGroup.LayoutParams params = itemKey.getLayoutParams();
            // On tablets the row width is Utils.getWidth() divided by 3 in landscape and by 2 in
            // portrait: a width of 1200 gives 400 or 600.
            params.width = Utils.getWidth() / (Utils.isLandscape(getResources()) ? 3 : 2);
            LogSystem.e(getLogTag(), "new width = " + params.width);
            itemKey.setLayoutParams(params);
        }

        // These lookups search the fragment view, which now holds the new row; only the key name
        // is shown, and the date and menu parts are hidden.
        TextView listitem_key_name = findTextViewById(R.id.listitem_key_name, view);
        listitem_key_name.setText(key.getKeyName());
        findViewById(R.id.listitem_key_date, view).setVisibility(View.GONE);
        findViewById(R.id.listitem_key_menu, view).setVisibility(View.GONE);
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_save_key);
        setLogTag(SaveKeySuccessFragment.class.getSimpleName());
    }

    @Override
    public void updateUI() {
        getMainActivity().showToolbarShadow(View.INVISIBLE);
        getMainActivity().setTitle("");
        getMainActivity().backBtn(true, -1);
        getMainActivity().visibilityToolbar(View.VISIBLE);
        getMainActivity().backgroundColorToolbar(this);
    }

    @Override
    protected void pause() {
    }

    @Override
    protected void click(View view) {
        // Only the close button is handled, and it calls FragmentSystem.keyDown.
        switch (view.getId()) {
            case R.id.btn_close:
                FragmentSystem.keyDown();
                break;
            default:
                break;
        }
    }

    @Override
    public void orientationChanged() {
        View layout_save_key_content = findViewById(R.id.layout_save_key_content, getView());
        layout_save_key_content.setPadding((int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0,
                (int) getResources().getDimension(R.dimen.padding_add_key_layout_side),
                0);

        TextView txt_save_key_title = findTextViewById(R.id.txt_save_key_title, getView());
        txt_save_key_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        setMargin(txt_save_key_title,
                0,
                0,
                0,
                (int) getResources().getDimension(R.dimen.margin_add_key_listitem_top));

        ImageView img_save_key_logo = findImageViewById(R.id.img_save_key_logo, getView());
        img_save_key_logo.setImageResource(R.drawable.img_key_ok);
        setMargin(img_save_key_logo,
                0,
                (int) getResources().getDimension(R.dimen.margin_add_key_img_top),
                0,
                (int) getResources().getDimension(R.dimen.margin_add_key_img_bottom));

        initListItemKey(getView());

        btnOrientationChange(findViewById(R.id.btn_close, getView(), AppCompatTextView.class), R.style.StyleBlueBtn, false);
    }

    @Override
    public boolean close() {
        // The theme is reset to none only when the theme helper is empty or holds multiple keys;
        // otherwise the current theme is kept.
        if (getThemeHelper().isEmpty() || getThemeHelper().isMultipleKeys()) {
            getThemeHelper().setCurrentThemeId(null);
        }
        // Pops this screen without clearing the stack, opens the keys list sliding in from the
        // left, and returns true.
        FragmentSystem.popCurrentFragment(FragmentSystem.TypeClearStack.None);
        FragmentSystem.openKeysFragment(getMainActivity().getSupportFragmentManager(),
                FragmentSystem.TypeOpenFragment.Open,
                FragmentSystem.TypeAnimateFragment.Left);
        return true;
    }
}
