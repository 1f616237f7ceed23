/*
 * Shows the songs of one MediaStore playlist in a list whose rows can be dragged to reorder and
 * swiped to remove. Row taps and overflow clicks go to the context as
 * FavoriteSongAdapter.SongActionListener. A touch on the drag handle asks the context, as
 * DragStarter, to start a drag. Through ItemMoveListener, moves and dismissals are applied both to
 * the local song list and to the playlist in the media store named by playlistId, so the two keep
 * the same order.
 */
package com.renroRix.musicplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.itemtouch.DragStarter;
import com.renroRix.musicplayer.itemtouch.ItemMoveListener;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter implements ItemMoveListener {

    private Context context;
    private ArrayList<Song> songs;
    private FavoriteSongAdapter.SongActionListener listener;
    private final DragStarter dragStarter;
    private final long playlistId;

    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText, artistText, durationText;
        public ImageView handleImage;
        ImageButton overflowButton;
        View selectedOverlay;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            artistText = (TextView) itemView.findViewById(R.id.txt_artist);
            durationText = (TextView) itemView.findViewById(R.id.txt_duration);
            handleImage = (ImageView) itemView.findViewById(R.id.handle);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            overflowButton = (ImageButton) itemView.findViewById(R.id.imageButton_overflow_queue);
        }
    }

    /**
     * The context must implement both SongActionListener and DragStarter; either cast otherwise
     * throws ClassCastException.
     */
    public PlaylistAdapter(Context context, ArrayList<Song> songs, long playlistId) {
        this.context = context;
        this.songs = songs;
        listener = (FavoriteSongAdapter.SongActionListener) context;
        dragStarter = (DragStarter) context;
        this.playlistId = playlistId;
    }

    @SuppressLint("ClickableViewAccessibility")
    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.queue_row, parent, false);
        final PlaylistViewHolder holder = new PlaylistViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The whole list is passed with the position, so the listener gets the songs in
                // the order shown.
                listener.onSongClick(songs, position);
            }
        });
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The overflow button reuses the long-click callback, with the song at the row's
                // current position.
                listener.onSongLongClick(songs.get(position), position);
            }
        });

        holder.handleImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The drag starts on finger down on the handle, so no long press is needed;
                // returning false leaves the event to the view's other handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    dragStarter.startDrag(holder);
                }
                return false;
            }
        });

        return holder;
    }

    /**
     * No selection state is bound here, so selectedOverlay keeps the visibility it has in the
     * layout.
     */
    public void bindPlaylistViewHolder(PlaylistViewHolder holder, int position) {
        holder.titleText.setText(songs.get(position).getTitle());
        holder.artistText.setText(songs.get(position).getArtist());
        holder.durationText.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));
    }

    /**
     * Only the local list and the view change; the playlist in the media store is left as is,
     * unlike in onItemDismiss.
     */
    public void removeItem(int position) {
        songs.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The local list moves the item as moveItem does in the store, so both keep one order even
        // when from and to are not adjacent.
        songs.add(toPosition, songs.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        // The same indexes are passed to the store, so position N of the list has to match the Nth
        // member of the playlist for both to move the same song.
        MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlistId, fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The store is changed first. The song leaves the local list only if removeSongFromPlaylist
        // returns true, otherwise the row stays.
        if (MediaUtils.removeSongFromPlaylist(context, playlistId, songs.get(position), "", false)) {
            songs.remove(position);
            notifyItemRemoved(position);
            // Rows from the removed position to the end are rebound, as each of their positions
            // dropped by one.
            notifyItemRangeChanged(position, songs.size());
        } else {
            // On failure the swiped row is rebound, so it comes back into view instead of staying
            // swiped away.
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Replaces the list reference without a notify call; the caller has to notify, which the
     * returned adapter allows to be chained.
     */
    public PlaylistAdapter setSongs(ArrayList<Song> songs) {
        this.songs = songs;
        return PlaylistAdapter.this;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PlaylistViewHolder holder = (PlaylistViewHolder) viewHolder;
        bindPlaylistViewHolder(holder, position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPlaylistViewHolder(parent, viewType);
    }
}
