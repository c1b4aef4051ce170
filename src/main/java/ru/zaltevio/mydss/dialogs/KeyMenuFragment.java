/*
 * Pop-up menu for one key: it shows the key's name and a list of actions built from
 * KeyMenuAdapter, and slides the panel in on creation. Choosing an action slides the panel back
 * out. When that animation ends, the dialog dismisses, notifying the DialogCallback's onDismiss,
 * and then passes the chosen item and key to menuItemClick. Whether the chosen item was
 * ChangePassword decides, in onDestroyView, whether the theme selection is reset. setKey must be
 * called before the dialog is created, because initInterface reads the key's name and system id.
 */
package ru.zaltevio.mydss.dialogs;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.safetech.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.MyApplication;
import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.MainActivity;
import ru.zaltevio.mydss.adapters.KeyMenuAdapter;
import ru.zaltevio.mydss.utils.AnimationUtils;
import ru.zaltevio.mydss.utils.OnKeyMenuItemClickListener;

public class KeyMenuFragment extends CPDialogFragment {

    private TextView txt_popup_key_name;

    private KeyInfo key;

    private LinearLayout listView;
    private LinearLayout popup_dialog_content_layout;
    private LinearLayout popup_key_layout;

    private DialogCallback callback;

    /**
     * Set by close. It is true only when the last chosen item was ChangePassword, which is the one
     * path that keeps the current theme id.
     */
    private boolean showChangePassword;

    public KeyInfo getKey() {
        return key;
    }

    public void setKey(KeyInfo key) {
        this.key = key;
    }

    public interface DialogCallback {
        void menuItemClick(KeyMenuAdapter.KeyMenu item, KeyInfo key);
        void onDismiss();
    }

    public void setDialogCallback(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void initInterface(View view) {
        txt_popup_key_name = findViewById(R.id.txt_popup_key_name, view, TextView.class);
        txt_popup_key_name.setText(getKey().getKeyName());

        popup_dialog_content_layout = findViewById(R.id.popup_dialog_content_layout, view, LinearLayout.class);
        listView = findViewById(R.id.listview, view, LinearLayout.class);

        initItems();

        popup_key_layout = findViewById(R.id.popup_key_layout, view, LinearLayout.class);

        // The second pair of offsets runs 2f to 0f, the reverse of the 0f to 2f exit in close.
        Animation anim;
        anim = AnimationUtils.getTransitRelativeAnimation(0f, 0f,
                2f, 0f, null, 125, 0, new AccelerateDecelerateInterpolator());

        popup_key_layout.startAnimation(anim);
    }

    /**
     * The adapter's view holders are created and bound by hand, and their item views are added to
     * a plain LinearLayout, so every row exists at once with no recycling. Clearing first lets
     * orientationChanged call this again without duplicating rows. The host activity must be a
     * MainActivity for the cast.
     */
    private void initItems() {
        KeyMenuAdapter adapter = new KeyMenuAdapter((MainActivity) getActivity(),
                getKey().getSystemId(), new OnKeyMenuItemClickListener() {
            @Override
            public void onClick(KeyMenuAdapter.KeyMenu item) {
                close(item, getKey());
            }
        });

        listView.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            KeyMenuAdapter.ViewHolder holder = adapter.onCreateViewHolder(listView, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            listView.addView(holder.itemView);
        }
    }

    @Override
    protected void setAttr() {
        setFragmentLayoutId(R.layout.popup_key_menu);
        setLogTag("DialogFragment");
    }

    @Override
    public void onDestroyView() {
        // With multiple keys, closing the menu clears the current theme id unless the menu was
        // closed to change the password.
        if (MyApplication.getApplication().getThemeHelper().isMultipleKeys() && !showChangePassword) {
            MyApplication.getApplication().getThemeHelper().setCurrentThemeId(null);
        }
        super.onDestroyView();
    }

    /**
     * callback.onDismiss() runs before the framework dismiss, and before any menuItemClick from
     * close().
     */
    @Override
    public void dismiss() {
        // If callback.onDismiss throws, super.dismiss is skipped. Either exception is printed and
        // swallowed.
        try {
            if (callback != null) {
                callback.onDismiss();
            }
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null item, as passed by close(), plays the same exit animation and dismisses. It sends no
     * menuItemClick and leaves showChangePassword false.
     */
    private void close(final KeyMenuAdapter.KeyMenu item, final KeyInfo key) {
        showChangePassword = item == KeyMenuAdapter.KeyMenu.ChangePassword;
        Animation anim;
        anim = AnimationUtils.getTransitRelativeAnimation(0f, 0f,
                0f, 2f, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popup_key_layout.setVisibility(View.INVISIBLE);
                dismiss();
                // Runs after dismiss, so the callback acts while this dialog is already closing.
                if (callback != null && item != null) {
                    callback.menuItemClick(item, key);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }, 125, 62, new AccelerateDecelerateInterpolator());
        popup_key_layout.startAnimation(anim);
    }

    public void close() {
        close(null, key);
    }

    /**
     * Reloads dimension and style resources for the new orientation into the existing views, then
     * rebuilds the menu rows so they pick up the new resources too. initInterface must have run
     * first.
     */
    @Override
    public void orientationChanged() {
        popup_dialog_content_layout.setPadding((int) getResources().getDimension(R.dimen.margin_key_menu_layout_side), 0,
                (int) getResources().getDimension(R.dimen.margin_key_menu_layout_side), 0);

        txt_popup_key_name.setTextAppearance(getContext(), R.style.StyleTxtKeyMenu);
        txt_popup_key_name.setPadding(0, (int) getResources().getDimension(R.dimen.padding_key_menu_popup_top),
                0, (int) getResources().getDimension(R.dimen.padding_key_menu_popup_top));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) txt_popup_key_name.getLayoutParams();
        layoutParams.setMargins((int) getResources().getDimension(R.dimen.margin_key_menu_item_icon_left),
                0, 0, 0);

        initItems();
    }

    @Override
    protected void click(View v) {
    }
}
