/*
 * Shows album rows in one of three layouts: list, grid or card. The mode is fixed when the adapter
 * is built and is returned as every row's view type, so onCreateViewHolder inflates the same
 * layout for all rows. Clicks and long clicks go to the host activity, which must implement
 * OnAlbumClickListener. Binding sets the title, a mode-specific detail line and Glide-loaded
 * MediaStore album art. In list and card modes it also shows or hides a selection overlay from
 * SelectableAdapter's state.
 */
package com.renroRix.musicplayer;

import android.content.ContentUris;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.adapters.SelectableAdapter;
import com.renroRix.musicplayer.model.Category;

import java.util.ArrayList;

public class AlbumAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {

    /**
     * The mode constants double as RecyclerView view types: getItemViewType returns the adapter's
     * mode, and onCreateViewHolder matches the view type against these constants.
     */
    public static int VIEW_LIST = 1;
    public static int VIEW_GRID = 2;
    /**
     * Has no initializer, so it is 0, and a stored mode of 0 therefore selects the card layout.
     */
    public static int VIEW_CARD;

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public TextView albumTitle;
        public TextView albumDetail;
        public ImageView albumArt;
        View selectedOverlay;

        public AlbumViewHolder(View v) {
            super(v);

            albumTitle = (TextView) v.findViewById(R.id.albumText);
            albumDetail = (TextView)v.findViewById(R.id.albumTextNum);
            albumArt = (ImageView) v.findViewById(R.id.albumThumbnail);
            selectedOverlay = v.findViewById(R.id.selected_overlay);
        }
    }

    /**
     * getAlbums hands out this same list instance, so AlbumsFragment can replace entries in place;
     * whoever changes it must notify the adapter.
     */
    private final ArrayList<Category> albums;
    private final FragmentActivity activity;
    private final int viewMode;

    public interface OnAlbumClickListener {
        void onItemClick(int position, String albumName, long albumId);

        void onItemLongClick(int pos);
    }

    private OnAlbumClickListener listener;

    public AlbumAdapter(FragmentActivity activity, ArrayList<Category> albums, int viewMode) {
        this.activity = activity;
        // The host activity must implement OnAlbumClickListener, or this cast throws
        // ClassCastException when the adapter is built.
        this.listener = (OnAlbumClickListener) activity;
        this.albums = albums;
        this.viewMode = viewMode;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = null;

        // viewType always equals this adapter's viewMode (see getItemViewType), so each adapter
        // inflates only one layout.
        if(viewType == VIEW_LIST) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list, parent, false);
        } else if(viewType == VIEW_GRID) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_grid, parent, false);
        } else if(viewType == VIEW_CARD) {
           v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_album_card, parent, false);
        }

        final AlbumViewHolder holder = new AlbumViewHolder(v);
        // Listeners are attached once per created view, not on each bind; the position is read
        // from the holder at click time, so a recycled view reports the row it currently shows.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION occurs while an item is being removed or the data set is being
                // updated; the click is then dropped.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemClick(position, albums.get(position).getName(), albums.get(position).getId());
            }
        });
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                listener.onItemLongClick(position);
                // Consuming the long press keeps a plain click from firing as well once the finger
                // lifts.
                return true;
            }
        });
        return holder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    public void onBindViewHolder(AlbumViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        holder.albumTitle.setText(albums.get(position).getName());

        // Only list rows show a song count.
        if(viewMode == VIEW_LIST) {
            holder.albumDetail.setText(MediaUtils.formatSongCount(activity, albums.get(position).getCount()));
        }

        final Uri artwork =
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albums.get(position).getId());

        // The signature adds the album's modification time to Glide's cache key, so when that time
        // changes the art is fetched again rather than served from cache. The album icon covers
        // both loading and failure.
        GlideHelper.with(activity)
                .load(artwork)
                .signature(new ObjectKey(String.valueOf(
                        MediaUtils.getAlbumDateModified(
                                activity, albums.get(position).getId()))))
                .placeholder(R.drawable.ic_album_white_48dp)
                .error(R.drawable.ic_album_white_48dp)
                .centerCrop()
                .into(holder.albumArt);

        if(viewMode == VIEW_CARD) {
            // Card rows reuse the detail text view for the album's description instead of a song
            // count.
            holder.albumDetail.setText(albums.get(position).getDescription());
        }

        // Grid rows never have their overlay visibility changed here.
        if(viewMode != VIEW_GRID) {
            holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * RecyclerView calls this generic override, which casts and forwards to the typed overload
     * above; that overload is not itself an override. The cast holds because onCreateViewHolder
     * builds only AlbumViewHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((AlbumViewHolder) holder, position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every item reports the adapter's mode, so that mode is the viewType that
        // onCreateViewHolder(parent, viewType) receives.
        return viewMode;
    }

    /**
     * Returns the live list, not a copy; the selected positions from SelectableAdapter index into
     * it.
     */
    public ArrayList<Category> getAlbums() {
        return albums;
    }
}
