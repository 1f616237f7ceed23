/*
 * Builds the all-tracks screen. Songs are queried from the media store in the sort order saved in
 * the activity's preferences, and songs that also appear in the Favorites playlist are flagged
 * with setSelected(true). The list is then shown through a FavoriteSongAdapter. setSortOrder
 * rebuilds the list and adapter for a new order and saves the choice. The other methods give the
 * hosting activity selection control and access to the current adapter's songs, and they need
 * onCreateView to have run first.
 */
package com.renroRix.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends Fragment {
    // Indexed by the saved TRACK_SORT_ID preference
    private static final String[] SORT_ORDERS = {  MediaStore.Audio.AudioColumns.TITLE + " ASC", MediaStore.Audio.AudioColumns.TITLE + " DESC",
            MediaStore.Audio.AudioColumns.ALBUM + " ASC", MediaStore.Audio.AudioColumns.ALBUM + " DESC",
            MediaStore.Audio.AudioColumns.ARTIST + " ASC", MediaStore.Audio.AudioColumns.ARTIST + " DESC",
            MediaStore.Audio.AudioColumns.YEAR + " ASC", MediaStore.Audio.AudioColumns.YEAR + " DESC", };

    private FavoriteSongAdapter adapter;
    private SharedPreferences preferences;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A saved id must be 0 to 7 to index SORT_ORDERS; with nothing saved, the default 0 picks
        // TITLE ASC.
        ArrayList<Song> songs = MediaUtils.queryAllSongs(getActivity(), SORT_ORDERS[preferences.getInt("TRACK_SORT_ID", 0)]);

        // A result of -1 is treated as no playlist, so no song is marked.
        long playlistId = MediaUtils.getPlaylistIdOrFavorites(getActivity(), "Favorites");
        if (playlistId != -1) {
            ArrayList<Song> favorites = MediaUtils.queryPlaylistSongs(getActivity(), playlistId);
            int index;
            for (int i = 0; i < favorites.size(); i++) {
                // indexOf finds the first equal song in the full list through Song.equals;
                // favorites not found in it are skipped. This costs one linear search per
                // favorite.
                index = songs.indexOf(favorites.get(i));
                if (index != -1) {
                    songs.get(index).setSelected(true);
                }
            }
        }

        adapter = new FavoriteSongAdapter(getActivity(), songs, playlistId);
        recyclerView.setAdapter(adapter);
        // With no songs the list is hidden and the no_songs message is shown instead.
        if(adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.no_songs));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        fastScroller.setRecyclerView(recyclerView);
        fastScroller.inflateHandle(R.layout.fastscroller, R.id.fastscroller_handle);

        return rootView;
    }

    /**
     * Runs the same query and marking as onCreateView with the new order, then installs a new
     * adapter; selection held by the old adapter is not carried over, and the empty message is not
     * updated here.
     */
    public void setSortOrder(int sortId) {
        ArrayList<Song> songs = MediaUtils.queryAllSongs(getActivity(), SORT_ORDERS[sortId]);
        long playlistId = MediaUtils.getPlaylistIdOrFavorites(getActivity(), "Favorites");
        if (playlistId != -1) {
            ArrayList<Song> favorites = MediaUtils.queryPlaylistSongs(getActivity(), playlistId);
            int index;
            for (int i = 0; i < favorites.size(); i++) {
                index = songs.indexOf(favorites.get(i));
                if (index != -1) {
                    songs.get(index).setSelected(true);
                }
            }
        }

        adapter = new FavoriteSongAdapter(getActivity(), songs, playlistId);
        recyclerView.setAdapter(adapter);

        // The id is saved only after the new list is built, so an id outside 0 to 7 throws before
        // it can be stored.
        preferences.edit().putInt("TRACK_SORT_ID", sortId).apply();
    }

    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        // Positions index the adapter's song list, so they are valid only while that list is
        // unchanged.
        for (int i : selectedItems) {
            selectedSongs.add(adapter.getSongs().get(i));
        }
        return selectedSongs;
    }

    /**
     * Needs at least one selected item: it replaces the song at the first index from
     * getSelectedItems and rebinds that row; an empty selection makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void replaceSelected(Song song) {
        List<Integer> selectedItems = adapter.getSelectedItems();
        int index = selectedItems.get(0);
        adapter.getSongs().set(index, song);
        adapter.notifyItemChanged(index);
    }

    public FavoriteSongAdapter getAdapter() {
        return adapter;
    }

    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    public void clearSelection(){
        adapter.clearSelection();
    }

    /**
     * Returns the adapter's own list, so any change made through it changes the adapter's data.
     */
    public ArrayList<Song> getTracks() {
        return adapter.getSongs();
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
    }
}
