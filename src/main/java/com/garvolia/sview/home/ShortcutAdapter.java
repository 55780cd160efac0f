/*
 * RecyclerView adapter for the home shortcut grid: submit swaps in a new list, each row shows the
 * shortcut's label and its logo loaded through Glide with the launcher icon as placeholder, and
 * taps are forwarded to the Listener.
 */
package com.garvolia.sview.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvolia.sview.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.VH> {

    public interface Listener {
        void onClick(ShortcutItem item);
    }

    private final List<ShortcutItem> items = new ArrayList<>();
    private final Listener listener;

    public ShortcutAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null input leaves the grid empty; the whole list is rebound after every submit.
     */
    public void submit(List<ShortcutItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shortcut, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        ShortcutItem item = items.get(position);
        // A null label becomes empty text so a recycled row never keeps the previous shortcut's
        // label.
        holder.label.setText(item.label == null ? "" : item.label);
        Glide.with(holder.icon)
                .load(item.logo)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.icon);
        // Rebound each time so a recycled row reports its current item; a null listener ignores
        // taps.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        /**
         * Both views are looked up once per holder instead of on every bind.
         */
        VH(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.shortcut_icon);
            label = itemView.findViewById(R.id.shortcut_label);
        }
    }
}
