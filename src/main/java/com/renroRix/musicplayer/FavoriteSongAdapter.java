/*
 * Shows a list of songs, each row with title, artist, formatted duration, album art and a favorite
 * button, and forwards row taps, long presses and favorite taps to the hosting context through
 * SongActionListener. The song list is held by reference, not copied, so code that changes it,
 * including through getSongs, must call refreshItem or refreshList before the rows update. The
 * heart icon follows each Song's own isSelected flag, while the overlay follows
 * isSelected(position) from SelectableAdapter. SongViewHolder and SongActionListener are also used
 * by SongAdapter.
 */
package com.renroRix.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.adapters.SelectableAdapter;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FavoriteSongAdapter extends SelectableAdapter {

    private final ArrayList<Song> songs;
    private Context context;
    private long favoritePlaylistId;
    private SongActionListener listener;

    public FavoriteSongAdapter(Context context, ArrayList<Song> songs, long favoritePlaylistId) {
        this.context = context;
        this.favoritePlaylistId = favoritePlaylistId;
        // The context must implement SongActionListener, or this cast throws ClassCastException
        // when the adapter is built.
        this.listener = (SongActionListener) context;
        this.songs = songs;
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_list_song_with_fav, parent, false);

        // Listeners are attached once per holder here rather than in bindSong, and each one reads
        // the holder's adapter position at click time, so a recycled holder always reports the row
        // it currently shows.
        final SongViewHolder holder = new SongViewHolder(itemView);
        // song item clicked
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION comes back when the row was just removed or the data changed before
                // the next layout pass, and the tap is then ignored.
                if (position == RecyclerView.NO_POSITION) return;
                // The whole list is passed, the same instance this adapter holds, together with
                // the tapped index.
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

        holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                listener.onFavoriteClick(songs.get(position), position);
            }
        });

        return holder;
    }

    public void bindSong(SongViewHolder holder, int position) {
        // song title
        holder.title.setText(songs.get(position).getTitle());

        // song artist
        holder.artist.setText(songs.get(position).getArtist());

        // song duration
        holder.duration.setText(MediaUtils.formatDuration(songs.get(position).getDuration()));

        // A selected Song gets the filled heart and any other song gets the outline, so a favorite
        // tap shows up only after the listener changes the flag and the row is refreshed.
        if (songs.get(position).isSelected()) {
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_white_24dp);
        } else {
            holder.favoriteButton.setImageResource(R.drawable.ic_favorite_border_white_24dp);
        }

        // album image thumbnail

        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                songs.get(position).getAlbumId());
        // The song file's last-modified time, or "blank" when the path is
        // null, becomes the string passed below.
        String path = songs.get(position).getPath();
        // Keying Glide's cache on the file's modification time makes edited files load fresh art
        // instead of a stale cached image. File.lastModified returns 0 for a missing file, so all
        // missing files share the key "0".
        GlideHelper.with(context)
                .loadDrawable(uri)
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .signature(new ObjectKey(path != null ? String.valueOf(new File(path).lastModified()) : "blank"))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(holder.thumbnail);

        // set selected overlay
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE
                : View.INVISIBLE);
    }


    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Looks up the row's views once per inflated row. SongAdapter builds it over row_list_song,
     * whose bindSong reads title, artist, duration and thumbnail, so that layout must supply those
     * ids.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView duration;
        public ImageView thumbnail;
        public ImageButton favoriteButton;
        View selectedOverlay;

        public SongViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.songTitleText);
            artist = (TextView) v.findViewById(R.id.songArtistText);
            duration = (TextView) v.findViewById(R.id.textView7);
            thumbnail = (ImageView) v.findViewById(R.id.songThumbnail);
            favoriteButton = (ImageButton) v.findViewById(R.id.imageButton_favorite);
            selectedOverlay = v.findViewById(R.id.selected_overlay);
        }
    }

    /**
     * The hosting context implements this, and both song adapters cast their context to it.
     * onSongClick receives the full list and an index, while the other two calls receive the
     * single song.
     */
    public interface SongActionListener {
        void onSongLongClick(Song song, int position);

        void onSongClick(ArrayList<Song> songs, int position);

        void onFavoriteClick(Song song, int position);
    }
}
