/*
 * Shows MenuItem entries as buttons for picking a key protection type, in the listitem_protection
 * layout. Tapping a button reports the row index and the item's KeyProtectionType to the listener;
 * the row container has no handler of its own. The theme is applied to each bound row, scoped to
 * the current fragment, only when a current theme exists.
 */
package ru.zaltevio.mydss.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zaltevio.mydss.R;
import ru.zaltevio.mydss.activities.ZalteVioActivity;
import ru.zaltevio.mydss.utils.FragmentSystem;
import ru.zaltevio.mydss.utils.MyEnums;

public class ProtectionAdapter extends RecyclerView.Adapter<ProtectionAdapter.ViewHolder> {

    private ZalteVioActivity context;
    private final ArrayList<MenuItem> items;
    private final OnItemClickListener mListener;


    public ProtectionAdapter(ZalteVioActivity context, ArrayList<MenuItem> items, OnItemClickListener mListener) {
        this.items = items;
        this.context = context;
        this.mListener = mListener;
    }

    public interface OnItemClickListener {void onClick(int position,MyEnums.KeyProtectionType type); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_protection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int currentPosition) {
        final MenuItem item = items.get(currentPosition);
        holder.btn_choose_protection.setText(item.getTitle());
        holder.btn_choose_protection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index and type come from the item captured at bind time; the listener is
                // called without a null check, so one must be supplied.
                mListener.onClick(currentPosition, item.getType());
            }
        });
        // With no current theme nothing is applied, and the row is shown as inflated or as last
        // styled.
        if (context.getThemeHelper().getCurrentTheme() != null)
            context.getThemeHelper().applyTheme(FragmentSystem.getCurrentFragment(), (ViewGroup) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final AppCompatTextView btn_choose_protection;

        public ViewHolder(View itemView) {
            super(itemView);
            btn_choose_protection = itemView.findViewById(R.id.btn_choose_protection);

        }
    }

}
