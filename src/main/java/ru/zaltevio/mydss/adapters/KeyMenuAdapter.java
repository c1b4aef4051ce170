/*
 * Builds a fixed three-row menu of actions for a key (rename, change password, remove) and reports
 * the chosen action to an OnKeyMenuItemClickListener. getTitle and getIcon map each KeyMenu value
 * to its string and drawable, and onBindViewHolder sets text, icon, color and view tags for each
 * row, with the Remove row marked red and tagged separately. Each bind then selects the theme for
 * the system id passed to the constructor and applies it to the row if one is found.
 */
package ru.zaltevio.mydss.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.fragments.CPFragment;
import ru.zaltevio.mydss.utils.OnKeyMenuItemClickListener;

public class KeyMenuAdapter extends RecyclerView.Adapter<KeyMenuAdapter.ViewHolder>
{
    public enum KeyMenu { ChangeName, ChangePassword, Remove }

    private ZalteVioActivity context;
    private ArrayList<KeyMenu> items = new ArrayList<>();
    private OnKeyMenuItemClickListener listener;
    private String systemId;

    /**
     * The rows are always ChangeName, ChangePassword, Remove in that order, so position 2 is
     * always Remove and getItemCount is always 3.
     */
    public KeyMenuAdapter(ZalteVioActivity context, String systemId, OnKeyMenuItemClickListener listener)
    {
        items.add(KeyMenu.ChangeName);
        items.add(KeyMenu.ChangePassword);
        items.add(KeyMenu.Remove);
        this.systemId = systemId;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public KeyMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_key_menu, parent, false);
        return new KeyMenuAdapter.ViewHolder(view);
    }

    private int getTitle(KeyMenu item)
    {
        switch (item)
        {
            case ChangeName: return R.string.btn_rename;
            case ChangePassword: return R.string.btn_change_password;
            case Remove: return R.string.btn_remove;
            default: return R.string.txt_change_name;
        }
    }

    /**
     * ChangeName has no case of its own and gets the edit icon through the default branch.
     */
    private int getIcon(KeyMenu item)
    {
        switch (item)
        {
            case ChangePassword: return R.drawable.ic_lock;
            case Remove: return R.drawable.ic_delete;
            default: return R.drawable.ic_mode_edit;
        }
    }

    @Override
    public void onBindViewHolder(final KeyMenuAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final KeyMenu item = items.get(position);
        holder.listitem_menu_name.setText(getTitle(item));
        holder.listitem_menu_icon.setImageResource(getIcon(item));
        // Color and tags are set in both branches on every bind, because a recycled holder that
        // last showed Remove would otherwise keep its red text and delete tags.
        holder.listitem_menu_name.setTextColor(ContextCompat.getColor(context, (item == KeyMenu.Remove ? R.color.color_red : R.color.color_black)));

        if (item == KeyMenu.Remove)
        {
            holder.listitem_menu_name.setTag("_key_menu_delete_font");
            holder.listitem_menu_icon.setTag("_key_menu_delete_icon");
        }
        else
        {
            holder.listitem_menu_name.setTag("_key_menu_font");
            holder.listitem_menu_icon.setTag("_key_menu_icon");
        }

        // events
        if (listener != null) holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(item);
            }
        });

        // The current theme id is set to this adapter's system id before it is read, so
        // getCurrentTheme is asked for the theme of that system; when it returns null the row
        // keeps the styling it already has.
        context.getThemeHelper().setCurrentThemeId(systemId);
        if (context.getThemeHelper().getCurrentTheme() != null) context.getThemeHelper().getCurrentTheme().applyTheme((ViewGroup)holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView listitem_menu_name;
        final ImageView listitem_menu_icon;

        public ViewHolder(View itemView)
        {
            super(itemView);
            // listitem_key_menu
            listitem_menu_name = CPFragment.findTextViewById(R.id.listitem_menu_name,itemView);
            listitem_menu_icon = CPFragment.findImageViewById(R.id.listitem_menu_icon,itemView);
        }
    }
}
