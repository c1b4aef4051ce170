/*
 * Renders a caller-supplied list of MenuItem rows, each with a title and an icon. While the push
 * flag is on, the first row also shows a badge with the total push count. Row clicks go to the
 * listener with the view and index. The push flag can be changed through setPush, and each bind
 * restyles the row with either the active theme or the default theme.
 */
package ru.zaltevio.mydss.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.activities.MainActivity;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder>
{
    public interface OnItemClickListener { void onClick(View view, int position); }

    private ArrayList<MenuItem> items;
    private OnItemClickListener mListener;
    private ZalteVioActivity context;
    private boolean isPush;

    public boolean isPush() {
        return isPush;
    }

    /**
     * Only updates the flag; the badge changes when row 0 is next bound, for example after the
     * caller notifies the adapter of a change.
     */
    public void setPush(boolean push) {
        isPush = push;
    }

    public MenuAdapter(ZalteVioActivity context, boolean isPush, ArrayList<MenuItem> items, OnItemClickListener mListener)
    {
        this.items = items;
        this.mListener = mListener;
        this.context = context;
        this.isPush = isPush;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position)
    {
        // main menu
        MenuItem item = items.get(position);
        holder.listitem_menu_name.setText(item.getTitle());
        holder.listitem_menu_icon.setImageResource(item.getResource());

        // push count
        holder.listitem_menu_badge.setVisibility(position == 0 && isPush ? View.VISIBLE : View.INVISIBLE);
        // Visibility is set on every bind, so a recycled holder that showed the badge at position
        // 0 hides it at any other position. The count is read from the main activity's shared
        // system at bind time, so a new count appears only after a rebind.
        if (position == 0 && isPush) holder.listitem_menu_badge.setText("" + MainActivity.getActivity().getSharedSystem().getAllPushCount());

        // event
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called without a null check, so the adapter needs a non-null one
                // whenever rows can be clicked.
                mListener.onClick(view, position);
            }
        });

        if (!context.getThemeHelper().isDefaultTheme()) context.getThemeHelper().applyTheme(null, (ViewGroup)holder.itemView);
        else context.getThemeHelper().applyDefaultTheme((ViewGroup)holder.itemView, null, false);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_menu_name;
        public ImageView listitem_menu_icon;
        public TextView listitem_menu_badge;

        public ViewHolder(View itemView)
        {
            super(itemView);
            listitem_menu_name = itemView.findViewById(R.id.listitem_menu_name);
            listitem_menu_icon = itemView.findViewById(R.id.listitem_menu_icon);
            listitem_menu_badge = itemView.findViewById(R.id.listitem_menu_badge);
        }
    }
}
