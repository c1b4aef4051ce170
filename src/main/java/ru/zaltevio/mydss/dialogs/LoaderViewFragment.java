/*
 * Progress panel with a title, a description, a spinner and a close button. initInterface binds
 * these views, fills them from setTitle and setMsg, and tints the spinner according to the host
 * MainActivity's theme. It then hands the whole view to the app ThemeHelper along with the current
 * fragment. A touch on the close button ends in click, which dismisses the dialog. updateTitle and
 * updateMsg change the texts after creation, and orientationChanged reloads sizes, icons and text
 * styles from resources.
 */
package ru.zaltevio.mydss.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.FragmentSystem;

public class LoaderViewFragment extends CPDialogFragment {

    private ImageView img_progress_key;
    private ImageView btn_close;

    private LinearLayout layout_progress_content;
    private TextView loader_title;
    private TextView loader_description;

    private String title;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    protected void initInterface(View view) {
        // The touch listener is this fragment, so presses go through the base onTouch, and its
        // release step calls click.
        CPFragment.addOnTouchById(R.id.btn_close, view, this);

        img_progress_key = findViewById(R.id.img_progress_key, view, ImageView.class);
        btn_close = findViewById(R.id.btn_close, view, ImageView.class);
        layout_progress_content = findViewById(R.id.layout_progress_content, view, LinearLayout.class);
        loader_title = findViewById(R.id.loader_title, view, TextView.class);
        loader_description = findViewById(R.id.loader_description, view, TextView.class);
        loader_title.setText(title);
        loader_description.setText(msg);

        // The default theme tints the spinner a fixed colour. Any other theme uses its progress
        // colour. Both apply it with SRC_IN.
        if (((MainActivity)getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.loader_progress, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    0xFF22569E, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.loader_progress, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    ((MainActivity)getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        applyTheme(view);
    }

    /**
     * The root view is cast to ViewGroup, so the layout's root must be one. FragmentSystem's
     * current fragment is passed, not this dialog.
     */
    public void applyTheme(View view) {
        MyApplication.getApplication().getThemeHelper().applyTheme(
                FragmentSystem.getCurrentFragment(), (ViewGroup) view, null, false, true);
    }

    /**
     * A no-op until initInterface has bound loader_title. The title field keeps its earlier value.
     */
    public void updateTitle(final String title) {
        if (loader_title != null) {
            loader_title.setText(title);
        }
    }

    /**
     * Like updateTitle, this does nothing until the view is bound, and the msg field is left
     * unchanged.
     */
    public void updateMsg(final String msg) {
        if (loader_description != null) {
            loader_description.setText(msg);
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.layout_progress_view);
        setLogTag("DialogFragment");
        setStyle(R.style.DialogTheme);
    }

    @Override
    protected void click(View v) {
        // Only btn_close is handled; other ids are ignored.
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    /**
     * Needs the views bound by initInterface. Icons are reloaded along with paddings, margins and
     * text styles, so resource values for the new configuration are used.
     */
    @Override
    public void orientationChanged() {
        layout_progress_content.setPadding(
                (int) getResources().getDimension(R.dimen.padding_progress_layout),
                (int) getResources().getDimension(R.dimen.padding_progress_layout),
                (int) getResources().getDimension(R.dimen.padding_progress_layout),
                (int) getResources().getDimension(R.dimen.padding_progress_layout));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout_progress_content.getLayoutParams();
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.padding_progress_layout_bottom), 0, 0);
        layout_progress_content.setLayoutParams(layoutParams);

        btn_close.setImageResource(R.drawable.ic_close);
        img_progress_key.setImageResource(R.drawable.ic_key_red_small);

        loader_title.setTextAppearance(getContext(), R.style.StyleTxtViewTitle);
        loader_description.setTextAppearance(getContext(), R.style.StyleTxtLoaderDescription);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) loader_description.getLayoutParams();
        layoutParams1.setMargins(0, (int) getResources().getDimension(R.dimen.padding_progress_description_top),
                0, 0);
        loader_description.setLayoutParams(layoutParams1);
    }
}
