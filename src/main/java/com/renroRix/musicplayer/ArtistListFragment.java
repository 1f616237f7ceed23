/*
 * Builds the artist list screen: it queries artists through MediaUtils, hands them to an
 * ArtistAdapter, and switches between the list and an empty message. The hosting activity drives
 * multi-selection through toggleSelection, clearSelection and getSelectedCount. It then reads the
 * result either as artists or as all of their songs. Every method after onCreateView uses the
 * adapter field, so they can only be called once the view has been created.
 */
package com.renroRix.musicplayer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroRix.musicplayer.model.Folder;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends Fragment {
    private ArtistAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.recycle_list, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fastscroller);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<Folder> artists = MediaUtils.queryArtists(getActivity());

        adapter = new ArtistAdapter(getActivity(), artists);
        recyclerView.setAdapter(adapter);
        // With no artists the list is hidden and the no_songs string is shown in its place.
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

    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        // Each selected position runs a separate song query by that artist's id, and the results
        // are appended, so selecting two artists with 10 and 4 songs gives one list of 14.
        for (int i : selectedItems) {
            selectedSongs.addAll(MediaUtils.querySongsByArtist(getActivity(), adapter.getArtists().get(i).getId()));
        }
        return selectedSongs;
    }

    public ArrayList<Folder> getSelectedArtists() {
        List<Integer> selectedItems = adapter.getSelectedItems();
        ArrayList<Folder> selectedArtists = new ArrayList<>();
        for (int i : selectedItems) {
            // Positions index the adapter's own list, so they match the rows that were on screen.
            selectedArtists.add(adapter.getArtists().get(i));
        }
        return selectedArtists;
    }

    public ArtistAdapter getAdapter() {
        return adapter;
    }

    public int getSelectedCount() {
        // Selection state lives in the adapter; this fragment only forwards to it.
        return adapter.getSelectedCount();
    }

    public void clearSelection(){
        adapter.clearSelection();
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
    }
}
