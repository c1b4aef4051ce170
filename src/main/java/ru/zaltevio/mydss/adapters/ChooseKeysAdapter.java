/*
 * Shows an array of KeyInfo entries as a RecyclerView list of key names, one row per array
 * element, using the listitem_choose_keys layout. Binding a row sets the key name and attaches a
 * click handler that passes the clicked view, index and key to the listener given at construction.
 * Unless the default theme is active, it then restyles the row through the activity's theme
 * helper.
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

public class ChooseKeysAdapter extends RecyclerView.Adapter<ChooseKeysAdapter.ViewHolder>
{
    public interface OnItemClickListener { void onClick(View view, int position, KeyInfo key); }

    private ZalteVioActivity context;
    /**
     * Backs the list directly: getItemCount returns its length and each position indexes it, so
     * the array must be non-null.
     */
    private KeyInfo[] array;
    private OnItemClickListener mListener;
    private boolean isShortStyle;

    public ChooseKeysAdapter(ZalteVioActivity context, KeyInfo[] array, boolean isShortStyle, OnItemClickListener mListener)
    {
        this.context = context;
        this.array = array;
        this.isShortStyle = isShortStyle;
        this.mListener = mListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_choose_keys, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position)
    {
        final KeyInfo key = array[position];
        holder.listitem_key_name.setText(key.getKeyName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener the row still takes the tap but nothing happens; the index
                // and key passed are the ones captured when this row was bound.
                if (mListener != null) mListener.onClick(view, position, key);
            }
        });

        if (!context.getThemeHelper().isDefaultTheme()) context.getThemeHelper().applyTheme(null, (ViewGroup)holder.itemView);
    }

    @Override
    public int getItemCount() {
        return array.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView listitem_key_name;

        public ViewHolder(View itemView)
        {
            super(itemView);
            listitem_key_name = itemView.findViewById(R.id.listitem_key_name);
        }
    }
}
