/*
 * Feeds the home screen grid from three parallel arrays indexed by adapter position: labels sets
 * the item count, and icons and counts must be at least as long. Position 0 is a header that
 * reuses the supplied emptyView and is never bound. Every other position inflates main_grid and
 * gets a click listener that opens the matching screen with startActivityForResult and request
 * code 147. refreshCounts recomputes the favorites and playlist counts at positions 3 and 4 and
 * rebinds only those cells. The context must be a MainActivity, since clicks cast it.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.activities.FavoriteActivity;
import com.renroRix.musicplayer.activities.FileActivity;
import com.renroRix.musicplayer.activities.MainActivity;
import com.renroRix.musicplayer.activities.PlaylistActivity;
import com.renroRix.musicplayer.activities.TabActivity;

/**
 * Main adapter
 */
public class MainAdapter extends RecyclerView.Adapter {
    private final String[] labels;
    private final View emptyView;
    private int[] icons;
    private String[] counts;
    private Context context;

    public MainAdapter(Context context, View emptyView,
                       String[] labels, int[] icons, String[] counts) {
        this.context = context;
        this.emptyView = emptyView;
        this.labels = labels;
        this.icons = icons;
        this.counts = counts;
    }

    public GridViewHolder createHolder(ViewGroup parent, int viewType) {
        // View type 0 comes only from isHeader, that is position 0, and the same emptyView object
        // is used each time.
        if (viewType == 0) {
            return new GridViewHolder(emptyView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_grid, parent, false);
        final GridViewHolder holder = new GridViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The position is read at click time, not when the holder was made, so it stays
                // right after items move; NO_POSITION means the item is being removed.
                if (position == RecyclerView.NO_POSITION) return;
                // Positions 3, 4 and 5 open the favorites, playlist and file screens; every other
                // position opens TabActivity.
                if (position == 3) {
                    ((MainActivity) context).startActivityForResult(new Intent(context, FavoriteActivity.class), 147);
                } else if (position == 4) {
                    ((MainActivity) context).startActivityForResult(new Intent(context, PlaylistActivity.class), 147);
                } else if (position == 5) {
                    ((MainActivity) context).startActivityForResult(new Intent(context, FileActivity.class), 147);
                } else {
                    Intent intent = new Intent(context, TabActivity.class);
                    // Position 6 opens tab 3; other positions pass their own index, so position 2
                    // opens tab 2.
                    if (position == 6) {
                        intent.putExtra("SELECT_TAB", 3);
                    } else {
                        intent.putExtra("SELECT_TAB", position);
                    }
                    ((MainActivity) context).startActivityForResult(intent, 147);
                }
            }
        });
        return holder;
    }

    public void bindHolder(GridViewHolder holder, int position) {
        // The header holder is never bound, so it keeps whatever emptyView shows.
        if (isHeader(position)) {
            return;
        }
        holder.titleView.setText(labels[position]);
        holder.iconView.setImageResource(icons[position]);
        holder.subtitleView.setText(counts[position]);
    }

    public void refreshCounts() {
        // Writes into the counts array the caller passed in; the number is joined to a string
        // resource, so 12 favorites become 12 followed by the songs text.
        counts[3] = MediaUtils.countPlaylistMembers(
                MediaUtils.getPlaylistIdOrFavorites(context, "Favorites"), context) +
                context.getString(R.string.songs);
        counts[4] = MediaUtils.getPlaylistCount(context) + context.getString(R.string.playlist_space);
        // Only the two rebuilt cells are rebound, not the whole grid.
        notifyItemChanged(3);
        notifyItemChanged(4);
    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GridViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView subtitleView;

        public GridViewHolder(View view) {
            super(view);
            // For the header holder made from emptyView these lookups may find nothing, but
            // bindHolder never uses them for position 0.
            titleView = (TextView) view.findViewById(R.id.textView);
            iconView = (ImageView) view.findViewById(R.id.imageView);
            subtitleView = (TextView) view.findViewById(R.id.textView2);
        }
    }
}
