/*
 * Shows a list of artists (Folder objects) in a RecyclerView, with each row's selection state
 * coming from the SelectableAdapter base class. onCreateViewHolder inflates a row and wires click
 * and long-click handlers. These handlers look up the row's current adapter position and forward
 * it, with the artist's name and id on click, to the hosting activity as ArtistListener.
 * onBindViewHolder fills in the name and a fixed icon, and shows the overlay for selected
 * positions. The list is held by reference and returned by getArtists, so callers index it with
 * the same positions the adapter uses.
 */
package com.renroRix.musicplayer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renroRix.musicplayer.adapters.SelectableAdapter;
import com.renroRix.musicplayer.model.Folder;

import java.util.ArrayList;

public class ArtistAdapter extends SelectableAdapter {
    private final ArrayList<Folder> artists;
    private ArtistListener listener;
    private android.support.v4.app.FragmentActivity activity;

    /**
     * Holds the row's views, found once when the holder is created, so binding does no repeated
     * lookups.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public ImageView thumbnail;
        View selectedOverlay;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.artistText);
            thumbnail = (ImageView) itemView.findViewById(R.id.artistThumbnail);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
        }
    }

    /**
     * The activity must implement ArtistListener; otherwise this cast throws ClassCastException
     * when the adapter is built.
     */
    ArtistAdapter(android.support.v4.app.FragmentActivity activity, ArrayList<Folder> artists) {
        this.activity = activity;
        this.listener = (ArtistListener) activity;
        this.artists = artists;
    }

    public interface ArtistListener {
        void onArtistClick(int position, String name, long id);
        void onArtistLongClick(int position);
    }

    public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_list_artist, parent, false);
        final ArtistViewHolder holder = new ArtistViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // follows later inserts and moves; NO_POSITION means the row is no longer bound,
                // and the click is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onArtistClick(position, artists.get(position).getName(), artists.get(position).getId());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed when the row has no
                    // position; returning true below marks it handled.
                    return false;
                }
                listener.onArtistLongClick(position);
                return true;
            }
        });
        return holder;
    }

    public void bindArtistViewHolder(ArtistViewHolder holder, int position) {
        holder.nameText.setText(artists.get(position).getName());
        // Every row gets the same drawable; no per-artist artwork is loaded.
        holder.thumbnail.setImageResource(R.drawable.artist_icon);
        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so only its
        // visibility changes as selection toggles.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ArtistViewHolder holder = (ArtistViewHolder) viewHolder;
        bindArtistViewHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createArtistViewHolder(parent, viewType);
    }

    public ArrayList<Folder> getArtists() {
        return artists;
    }
}
