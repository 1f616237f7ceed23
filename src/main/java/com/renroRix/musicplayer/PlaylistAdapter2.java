/*
 * Lists playlists by name and song count, reusing AlbumAdapter's row holder on the row_list layout
 * with a fixed queue icon. A row tap opens PlaylistSongActivity for that playlist and records the
 * row in selectedPosition. When the host later calls refreshSelectedPlaylist, that row's count is
 * fetched again through MediaUtils.countPlaylistMembers and only that row is rebound. A long press
 * goes to the OnPlaylistLongClickListener given to the constructor.
 */
package com.renroRix.musicplayer;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroRix.musicplayer.activities.PlaylistSongActivity;
import com.renroRix.musicplayer.model.Playlist;

import java.util.ArrayList;

public class PlaylistAdapter2 extends RecyclerView.Adapter {
    private final FragmentActivity activity;
    private final ArrayList<Playlist> playlists;
    /**
     * -1 means no row is waiting to be refreshed. A row click sets it, and refreshSelectedPlaylist clears it.
     */
    private int selectedPosition = -1;
    private PlaylistAdapter2.OnPlaylistLongClickListener listener;

    public PlaylistAdapter2(FragmentActivity activity, ArrayList<Playlist> playlists, PlaylistAdapter2.OnPlaylistLongClickListener listener) {
        this.activity = activity;
        this.playlists = playlists;
        this.listener = listener;
    }

    /**
     * Because selectedPosition is cleared at the end, a second call does nothing until another row
     * is tapped.
     */
    public void refreshSelectedPlaylist() {
        if (selectedPosition == -1) {
            return;
        }

        // update song count
        Playlist playlist = playlists.get(selectedPosition);
        // The new count is set on the same Playlist object the list already holds, and
        // notifyItemChanged then rebinds just that row.
        int songCount = MediaUtils.countPlaylistMembers(playlists.get(selectedPosition).getId(), activity);
        playlist.setSongCount(songCount);

        // refresh the item
        playlists.set(selectedPosition, playlist);
        notifyItemChanged(selectedPosition);

        selectedPosition = -1;
    }

    public AlbumAdapter.AlbumViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list, parent, false);

        final AlbumAdapter.AlbumViewHolder holder = new AlbumAdapter.AlbumViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time and stored before the activity starts, so a
                // later refreshSelectedPlaylist targets the row that was tapped.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;

                // remember selected position
                selectedPosition = pos;

                // open playlist song activity
                Intent intent = new Intent(activity, PlaylistSongActivity.class);
                intent.putExtra("PLAYLIST_NAME", playlists.get(pos).getName());
                intent.putExtra("PLAYLIST_ID", playlists.get(pos).getId());
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                activity.startActivity(intent);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return false;

                listener.onPlaylistLongClick(playlists.get(pos).getName(),
                        playlists.get(pos).getId(), pos);

                return true;
            }
        });
        return holder;
    }

    public void bindPlaylist(AlbumAdapter.AlbumViewHolder holder, int position) {
        holder.albumTitle.setText(playlists.get(position).getName());
        // The count is joined directly to the string resource with no separator, so any space
        // between number and word must come from the resource text.
        holder.albumDetail.setText(playlists.get(position).getSongCount() + activity.getString(R.string.songs));
        holder.albumArt.setImageResource(R.drawable.ic_queue_music_white_48dp);
    }

    /**
     * This edits the list shared with the host and animates the row out, and every row after it
     * moves up by one position.
     */
    public void removeItem(int position) {
        playlists.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((AlbumAdapter.AlbumViewHolder) holder, position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Receives the playlist's name and id and the row's current adapter position, so the host can
     * act on that playlist and then call removeItem with the same position.
     */
    public interface OnPlaylistLongClickListener {
        void onPlaylistLongClick(String playlistName, long playlistId, int position);
    }

}
