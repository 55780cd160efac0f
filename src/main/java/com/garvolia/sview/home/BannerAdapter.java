/*
 * RecyclerView adapter for the home banner strip: submit replaces its private list wholesale, each
 * bound row loads the item's image with Glide into the banner view with the launcher icon as
 * placeholder, and taps go to the Listener given at construction.
 */
package com.garvolia.sview.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvolia.sview.R;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends RecyclerView.Adapter<BannerAdapter.VH> {

    public interface Listener {
        void onClick(BannerItem item);
    }

    private final List<BannerItem> items = new ArrayList<>();
    private final Listener listener;

    public BannerAdapter(Listener listener) {
        this.listener = listener;
    }

    /**
     * A null list simply empties the adapter; every change triggers a full rebind.
     */
    public void submit(List<BannerItem> newItems) {
        items.clear();
        if (newItems != null) items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        BannerItem item = items.get(position);
        Glide.with(holder.image)
                .load(item.image)
                .placeholder(R.mipmap.ic_launcher)
                .into(holder.image);
        // Reset on every bind so a recycled row reports the item it now shows; with no listener,
        // taps do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final ImageView image;

        VH(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.banner_image);
        }
    }
}
