/*
 * Base for the app's full-screen dialogs. A subclass supplies its layout id, log tag and optional
 * theme in setAttr, which onCreate calls. onCreateDialog then inflates that layout, lets
 * initInterface bind the views, and wraps them in a title-less, transparent, match-parent Dialog.
 * Clicks and touches on registered views go to the subclass's click method, and onTouch also gives
 * pressed feedback. Dismissing or cancelling notifies an optional OnDismissListener before the
 * framework handles it, and the keyboard helpers run through the current ZalteVioActivity.
 */
package ru.zaltevio.mydss.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.Constants;
import ru.zaltevio.mydss.utils.LogSystem;
import ru.zaltevio.mydss.utils.Utils;

public abstract class CPDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private String name;

    private OnDismissListener dismissListener;

    public interface OnDismissListener {
        void dismiss();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OnDismissListener getDismissListener() {
        return dismissListener;
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * A listener exception is printed and swallowed, so super.onDismiss still runs and the
     * fragment is torn down.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        try {
            if (dismissListener != null) {
                dismissListener.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDismiss(dialog);
    }

    /**
     * Cancel notifies the same listener as dismiss, with the same exception handling, so the
     * listener cannot tell the two apart.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (dismissListener != null) {
                dismissListener.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCancel(dialog);
    }

    /**
     * Focus is taken at once, but the soft keyboard is shown only 150 ms later through the
     * activity's handler. The EditText must be non-null.
     */
    public void openKeyboard(final EditText editText) {
        editText.requestFocus();
        ZalteVioActivity.getActivity().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.openSoftKeyboard(ZalteVioActivity.getActivity(), editText);
            }
        }, 150);
    }

    /**
     * The layout must already have layout params, which means it is attached to a parent. The
     * height is written into those params, and they are set again so the change takes effect.
     */
    protected void updateHeightLayout(int height, ViewGroup layout) {
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);
    }

    /**
     * Stays zero until setAttr sets it. onCreateDialog inflates this id, and inflating 0 fails
     * with a resource-not-found error.
     */
    private int fragmentLayoutId = 0;

    private String logTag = "CPDialogFragment";

    /**
     * Dialog theme resource. Zero or any non-positive value gives the default dialog theme.
     */
    private int style;

    protected abstract void initInterface(View view);

    public void orientationChanged() {

    }

    protected abstract void setAttr();

    /**
     * cl only fixes T for the caller. The cast is unchecked, so a wrong type fails with a
     * ClassCastException where the result is assigned.
     */
    public <T> T findViewById(int id, View view, Class<T> cl) {
        return (T) view.findViewById(id);
    }

    protected abstract void click(View v);


    public void hideKeyboard() {
        Utils.hideSoftKeyboard(ZalteVioActivity.getActivity());
    }

    /**
     * Depends on onCreate having run setAttr first, which sets the layout id and style. Inflating
     * with a null parent drops the root's layout params, and the window is forced to match_parent
     * instead.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    View view = ZalteVioActivity.getActivity().getLayoutInflater()
			    .inflate(getFragmentLayoutId(), null);

        // Views are bound before the Dialog exists, so initInterface cannot reach the dialog
        // itself.
        initInterface(view);

        Dialog dialog;
        if (style > 0) {
            dialog = new Dialog(getActivity(), style);
        } else {
            dialog = new Dialog(getActivity());
        }

        // Must be called before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // The transparent window background leaves all visible backdrop to the inflated layout.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.drawable_transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

	    LogSystem.w(logTag, "onCreateDialog()");
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAttr();
	    LogSystem.w(logTag, "onCreate()");
    }

    protected int getFragmentLayoutId() {
        return fragmentLayoutId;
    }

    protected void setFragmentLayoutId(int fragmentLayoutId) {
        this.fragmentLayoutId = fragmentLayoutId;
    }

    protected String getLogTag() {
        return logTag;
    }

    protected void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    public void onClick(View v) {
        click(v);
    }

    /**
     * Always returns true, which consumes the whole gesture, so click runs from ACTION_UP here
     * rather than through onClick. On press, a TextView's text is replaced by its plain string,
     * which drops any underline span, and an ImageView is greyed. Release restores the underline
     * or clears the filter.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(textView.getText().toString());
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(Constants.greyFilter);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(Utils.underlineText(textView.getText().toString()));
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(null);
                }
                // Fires on every release, including one outside the view's bounds.
                click(view);
                break;
            // Cancel and outside events restore the look but never call click.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setText(Utils.underlineText(textView.getText().toString()));
                }else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(null);
                }
                break;
        }
        return true;
    }
}
