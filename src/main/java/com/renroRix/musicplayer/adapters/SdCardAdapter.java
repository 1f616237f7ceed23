/*
 * Shows a fixed array of drawable resource ids as a list of images, one row per entry.
 * createHolder inflates a row and finds its ImageView once, and bindItem then sets that row's
 * image from the array.
 */
package com.renroRix.musicplayer.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renroRix.musicplayer.R;

public class SdCardAdapter extends RecyclerView.Adapter{

    /**
     * Drawable resource ids. The array's length is the item count, so it must not be null.
     */
    private int[] images;

    public SdCardAdapter(int[] images) {
        this.images = images;
    }

    @Override
    public int getItemCount() {
        return images.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an SdCardViewHolder.
        bindItem((SdCardViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }


    public class SdCardViewHolder extends RecyclerView.ViewHolder{

        ImageView image;

        public SdCardViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_sd);
        }
    }


    public SdCardViewHolder createHolder(final ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sd_dialog, null);
        return new SdCardViewHolder(view);
    }

    public void bindItem(SdCardViewHolder holder, int position){
        // position indexes images directly, so it must stay within 0 to images.length - 1, as
        // reported by getItemCount.
        holder.image.setImageResource(images[position]);
    }


}
