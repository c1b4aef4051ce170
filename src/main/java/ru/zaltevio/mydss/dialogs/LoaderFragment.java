/*
 * Blocking progress dialog that shows a spinner and a message. On creation it reads the theme from
 * the host MainActivity. A non-default theme recolours the content background, when the theme
 * supplies a colour, and the spinner. The default theme tints the spinner a fixed colour. setMsg
 * supplies the text before the dialog is built, updateMsg changes it afterwards, and
 * orientationChanged reloads paddings, text style and margin from resources.
 */
package ru.zaltevio.mydss.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;

public class LoaderFragment extends CPDialogFragment {

    private LinearLayout layout_loader_progress_main;
    private LinearLayout layout_loader_progress_content;
    private TextView loader_txt;

    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    protected void initInterface(View view) {
        // Uses the same id as layout_loader_progress_content below, so both name the same view.
        LinearLayout layoutBG = findViewById(R.id.layout_loader_progress_content, view, LinearLayout.class);

        if(!((MainActivity)getActivity()).getThemeHelper().isDefaultTheme()) {
            int backgroundColor = ((MainActivity)getActivity()).getThemeHelper().getCurrentTheme().getBackground();
            // A background of -1 from the theme leaves the drawable as it is.
            if (backgroundColor != -1) {
                // A mutated copy of the background drawable is changed, so the shared drawable keeps
                // its colour. Drawable types not listed here keep their colour.
                Drawable background = layoutBG.getBackground().mutate();
                if (background instanceof ShapeDrawable) {
                    ((ShapeDrawable)background).getPaint().setColor(backgroundColor);
                } else if (background instanceof GradientDrawable) {
                    ((GradientDrawable)background).setColor(backgroundColor);
                } else if (background instanceof ColorDrawable) {
                    ((ColorDrawable)background).setColor(backgroundColor);
                }
            }
        }

        layout_loader_progress_main = findViewById(R.id.layout_loader_progress_main, view, LinearLayout.class);
        layout_loader_progress_content = findViewById(R.id.layout_loader_progress_content, view, LinearLayout.class);
        loader_txt = findViewById(R.id.loader_txt, view, TextView.class);
        // Shows the text given to setMsg before creation. A null msg leaves the text empty.
        loader_txt.setText(msg);

        // SRC_IN replaces the spinner's colour with the filter colour while keeping the drawable's
        // alpha.
        if (((MainActivity)getActivity()).getThemeHelper().isDefaultTheme()) {
            findViewById(R.id.loader_progress, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    0xFF22569E, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            findViewById(R.id.loader_progress, view, ProgressBar.class).getIndeterminateDrawable().setColorFilter(
                    ((MainActivity)getActivity()).getThemeHelper().getCurrentTheme().getProgressColor(), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing before initInterface has bound loader_txt. It also leaves the msg field
     * unchanged, so the field still holds the setMsg text.
     */
    public void updateMsg(final String msg) {
        if (loader_txt != null) {
            loader_txt.setText(msg);
        }
    }

    @Override
    protected void setAttr() {
        // Runs from onCreate, before onCreateDialog reads the layout id and style.
        setFragmentLayoutId(R.layout.layout_progress_dialog);
        setLogTag("DialogFragment");
        setStyle(R.style.DialogTheme);
    }

    /**
     * Uses the bound views without null checks, so it must run after initInterface.
     */
    @Override
    public void orientationChanged() {
        layout_loader_progress_main.setPadding(
                (int) getResources().getDimension(R.dimen.margin_progress_dialog_layout), 0,
                (int) getResources().getDimension(R.dimen.margin_progress_dialog_layout), 0);

        layout_loader_progress_content.setPadding(
                (int) getResources().getDimension(R.dimen.default_margin_36),
                (int) getResources().getDimension(R.dimen.default_margin_36),
                (int) getResources().getDimension(R.dimen.default_margin_36),
                (int) getResources().getDimension(R.dimen.default_margin_36));

        loader_txt.setTextAppearance(getContext(), R.style.StyleTxt);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) loader_txt.getLayoutParams();
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.default_margin_16),
                                0, 0);
        loader_txt.setLayoutParams(layoutParams);
    }

    @Override
    protected void click(View v) {
    }
}
