/*
 * Shows songs with title, artist, duration and album art, and sends row taps and long presses to
 * the hosting context's SongActionListener. It keeps its own copy of the list given at
 * construction. Every change goes through removeSong, insertSong or moveSong, which pair each list
 * edit with the matching RecyclerView notification. syncSongs chains these three in passes to turn
 * the current list into a new one, so rows animate one by one instead of the whole list being
 * redrawn.
 */
package com.renroRix.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Song> songs;
    private FavoriteSongAdapter.SongActionListener listener;

    public SongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        // Because of the copy, later changes to the caller's list never reach this adapter; only
        // syncSongs and the edit methods change it.
        this.songs = new ArrayList<>(songs);
        // The context must implement FavoriteSongAdapter.SongActionListener, or this cast throws
        // ClassCastException.
        this.listener = (FavoriteSongAdapter.SongActionListener) context;
    }

    public FavoriteSongAdapter.SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list_song, parent, false);

        final FavoriteSongAdapter.SongViewHolder holder = new FavoriteSongAdapter.SongViewHolder(itemView);
        // song item clicked
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onSongClick(songs, position);
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return false;
                listener.onSongLongClick(songs.get(position), position);
                return true;
            }
        });

        return holder;
    }

    public void bindSong(FavoriteSongAdapter.SongViewHolder holder, int position) {
        // song title
        holder.title.setText(songs.get(position).getTitle());

        // song artist
        holder.artist.setText(songs.get(position).getArtist());

        // song duration
        holder.duration.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));

        // album image thumbnail

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                songs.get(position).getAlbumId());
        // The song file's last-modified time, or "blank" when the path is
        // null, becomes the string passed below. A missing file gives "0".
        String path = songs.get(position).getPath();
        GlideHelper.with(context)
                .loadDrawable(uri)
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .signature(new ObjectKey(path != null ? String.valueOf(new File(path).lastModified()) : "blank"))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);
    }

    /**
     * Removes a song from the adapter.
     */
    public Song removeSong(int position) {
        Song song = songs.remove(position);
        notifyItemRemoved(position);
        return song;
    }

    /**
     * Inserts a song into the adapter.
     */
    public void insertSong(int position, Song song) {
        songs.add(position, song);
        notifyItemInserted(position);
    }

    /**
     * Moves a song in the adapter.
     */
    public void moveSong(int fromPosition, int toPosition) {
        // Removing first and then adding at toPosition gives the order that notifyItemMoved
        // describes: moving index 0 to 2 in [A,B,C] yields [B,C,A].
        Song song = songs.remove(fromPosition);
        songs.add(toPosition, song);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Synchronize song list.
     */
    public void syncSongs(ArrayList<Song> allSongs) {
        // The order matters: removal leaves only songs found in allSongs, insertion adds the rest,
        // and reordering then matches allSongs' order. For example, [A,B,C] synced to [C,D,A]
        // becomes [A,C], then [A,D,C], then [C,D,A]. Songs are matched with Song.equals through
        // contains and indexOf.
        removeMissingSongs(allSongs);
        addNewSongs(allSongs);
        reorderSongs(allSongs);
    }

    /**
     * Remove songs that are not in the given list.
     */
    private void removeMissingSongs(ArrayList<Song> allSongs) {
        // Walking from the end keeps the indices still to be visited valid after each removal.
        for (int i = songs.size() - 1; i >= 0; i--) {
            Song song = songs.get(i);
            if (!allSongs.contains(song)) {
                removeSong(i);
            }
        }
    }

    /**
     * Add songs of the given list that are missing in adapter's song list.
     */
    private void addNewSongs(ArrayList<Song> allSongs) {
        int size = allSongs.size();
        for (int i = 0; i < size; i++) {
            Song song = allSongs.get(i);
            if (!songs.contains(song)) {
                // Inserting at allSongs' own index assumes allSongs holds no duplicates. Every
                // earlier entry is then already present, so i never exceeds the current size.
                insertSong(i, song);
            }
        }
    }

    /**
     * Reorder songs in adapter's song list.
     */
    private void reorderSongs(ArrayList<Song> allSongs) {
        // Working from the last target position down, each move settles that position, and each
        // later move only touches indices below it. Settled tail positions therefore stay put; in
        // the example above, A moves from 0 to 2 and then D from 0 to 1.
        for (int toPosition = allSongs.size() - 1; toPosition >= 0; toPosition--) {
            Song song = allSongs.get(toPosition);
            int fromPosition = songs.indexOf(song);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveSong(fromPosition, toPosition);
            }
        }
    }


    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((FavoriteSongAdapter.SongViewHolder) holder, position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

}
