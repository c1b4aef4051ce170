/*
 * Lists KeyInfo entries as rows showing the key name, an expiry line and a per-row menu view, in
 * the listitem_keys layout. Two listeners split the clicks: a tap on the menu view goes to the
 * menu listener, and a tap elsewhere on the row goes to the item listener, each receiving the
 * view, index and key. The short style hides the menu and the date. Every bind logs the key, then
 * applies either the active theme, scoped to the current fragment, or the default theme.
 */
package ru.zaltevio.mydss.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.safetech.paycontrol.sdk.KeyInfo;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.LogSystem;

public class KeysAdapter extends RecyclerView.Adapter<KeysAdapter.ViewHolder>
{
    public interface OnItemClickListener { void onClick(View view, int position, KeyInfo key); }

    private ZalteVioActivity context;
    private KeyInfo[] array;
    private OnItemClickListener mListener, mMenuListener;
    private boolean isShortStyle;

    public KeysAdapter(ZalteVioActivity context, KeyInfo[] array, boolean isShortStyle, OnItemClickListener mListener, OnItemClickListener mMenuListener)
    {
        this.context = context;
        this.array = array;
        this.isShortStyle = isShortStyle;
        this.mListener = mListener;
        this.mMenuListener = mMenuListener;
    }

    @Override
    public KeysAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_keys, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final KeysAdapter.ViewHolder holder, @SuppressLint("RecyclerView") final int position)
    {
        final KeyInfo key = array[position];
        // event
        holder.listitem_key_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenuListener != null) mMenuListener.onClick(view, position, key);
            }
        });

        // Short style uses INVISIBLE for the menu, which keeps its space in the layout, but GONE
        // for the date, which collapses it; both are set back to VISIBLE in the full style.
        holder.listitem_key_menu.setVisibility(isShortStyle ? View.INVISIBLE : View.VISIBLE);
        holder.listitem_key_date.setVisibility(isShortStyle ? View.GONE : View.VISIBLE);
        holder.listitem_key_name.setText(key.getKeyName());
        // The string resource is used as a format pattern, and the key's expiration date from
        // getExpirationDate is its argument.
        holder.listitem_key_date.setText(String.format(context.getResources().getString(R.string.txt_key_available_to), key.getExpirationDate()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onClick(view, position, key);
            }
        });

        LogSystem.e("KeyAdapter", "key = " + key.getKeyName() + ", " + key.getKeyID());
        // One of the two branches always runs, so each bound row is styled either by the active
        // theme with the current fragment or by applyDefaultTheme.
        if (!context.getThemeHelper().isDefaultTheme()) context.getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), (ViewGroup)holder.itemView);
        else context.getThemeHelper().applyDefaultTheme((ViewGroup)holder.itemView, null, false);
    }

    @Override
    public int getItemCount() {
        return array.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_key_name, listitem_key_date;
        public View listitem_key_menu;

        public ViewHolder(View itemView)
        {
            super(itemView);
            listitem_key_name = itemView.findViewById(R.id.listitem_key_name);
            listitem_key_date = itemView.findViewById(R.id.listitem_key_date);
            listitem_key_menu = itemView.findViewById(R.id.listitem_key_menu);
        }
    }
}
