/*
 * Hosts the album list. It queries albums in a sort order and draws them in a view mode, both kept
 * in default SharedPreferences, then attaches a fast scroller. Changing either the sort order or
 * the view mode re-queries the albums, swaps the layout manager and installs a new AlbumAdapter.
 * Selection methods forward to whichever adapter is current and map selected positions back into
 * its album list.
 */
package com.renroRix.musicplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renroRix.musicplayer.model.Category;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.List;

public class AlbumsFragment extends Fragment {
    private AlbumAdapter adapter;
    /**
     * Each entry is a sort clause passed to MediaUtils.queryAlbums. SORT_ALBUM_ID stores the
     * index, not the string, so reordering this array changes what saved preferences mean.
     */
    private static final String[] SORT_OPTIONS = {"album ASC", "album DESC", "artist ASC", "artist DESC", "maxyear ASC", "maxyear DESC"};
    private RecyclerView recyclerView;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.recycle_list, container, false);

        // prefs and recyclerView are set only here, so setSortOrder, setViewMode and the selection
        // methods must not run before the view is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) v.findViewById(R.id.fastscroller);
        TextView emptyText = (TextView) v.findViewById(R.id.empty_text);

        // Defaults to list mode when nothing has been saved.
        int viewMode = prefs.getInt("ALBUM_VIEW_MODE", AlbumAdapter.VIEW_LIST);

        if(viewMode == AlbumAdapter.VIEW_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if(viewMode == AlbumAdapter.VIEW_CARD) {
            // A configuration-dependent boolean resource gives the card grid four columns on
            // tablets and two otherwise.
            if (getResources().getBoolean(R.bool.isTablet)) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
        }

        // The saved sort index defaults to 0, the first entry, which is album ASC.
        ArrayList<Category> albums = MediaUtils.queryAlbums(getActivity(), SORT_OPTIONS[prefs.getInt("SORT_ALBUM_ID", 0)]);
        adapter = new AlbumAdapter(getActivity(), albums, viewMode);
        recyclerView.setAdapter(adapter);

        // This emptiness check runs only at creation; later re-queries in setSortOrder or
        // setViewMode leave the empty text as it is.
        if(adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(getResources().getString(R.string.no_songs));
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The scroller is attached before its handle is inflated. Its scroll and pre-draw
        // callbacks use the handle only once the list scrolls or draws, which is after this method
        // returns.
        fastScroller.setRecyclerView(recyclerView);
        fastScroller.inflateHandle(R.layout.fastscroller, R.id.fastscroller_handle);

        return v;
    }

    /**
     * Re-queries with the chosen sort and installs a new adapter in the saved mode, so any current
     * selection is dropped. position must be a valid index into SORT_OPTIONS, and it is saved only
     * after the list is rebuilt.
     */
    public void setSortOrder(int position) {
        int viewMode = prefs.getInt("ALBUM_VIEW_MODE", AlbumAdapter.VIEW_LIST);
        if(viewMode == AlbumAdapter.VIEW_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if(viewMode == AlbumAdapter.VIEW_CARD) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
        }
        ArrayList<Category> albums = MediaUtils.queryAlbums(getActivity(), SORT_OPTIONS[position]);
        adapter = new AlbumAdapter(getActivity(), albums, viewMode);
        recyclerView.setAdapter(adapter);
        prefs.edit().putInt("SORT_ALBUM_ID", position).apply();
    }

    /**
     * id becomes both the layout choice and the new adapter's mode; for modes other than list and
     * card the current layout manager is kept. Because a new adapter is built, the selection is
     * cleared, and the mode is saved for the next onCreateView.
     */
    public void setViewMode(int id) {

        if(id == AlbumAdapter.VIEW_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if(id == AlbumAdapter.VIEW_CARD) {
            if (getResources().getBoolean(R.bool.isTablet)) {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
        }

        ArrayList<Category> albums = MediaUtils.queryAlbums(getActivity(), SORT_OPTIONS[prefs.getInt("SORT_ALBUM_ID", 0)]);
        adapter = new AlbumAdapter(getActivity(), albums, id);
        recyclerView.setAdapter(adapter);
        //Save view mode
        prefs.edit().putInt("ALBUM_VIEW_MODE", id).apply();
    }

    /**
     * Songs are gathered album by album, in the order the adapter reports selected positions, with
     * each position mapped to an album id through the adapter's list.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> positions = adapter.getSelectedItems();
        ArrayList<Song> songs = new ArrayList<>();
        for(Integer position: positions) {
            songs.addAll(MediaUtils.querySongsByAlbum(getActivity(), adapter.getAlbums().get(position).getId()));
        }
        return songs;
    }

    /**
     * Returns null when nothing is selected.
     */
    public Category getFirstSelectedAlbum() {
        if(!adapter.getSelectedItems().isEmpty()) {
            return adapter.getAlbums().get(adapter.getSelectedItems().get(0));
        }
        return null;
    }
    public ArrayList<Category> getSelectedAlbums() {
        List<Integer> positions = adapter.getSelectedItems();
        ArrayList<Category> albums = new ArrayList<>();
        for(Integer position: positions) {
            albums.add(adapter.getAlbums().get(position));
        }
        return albums;
    }

    /**
     * Requires at least one selected item. The album at the first selected position is replaced in
     * the shared list, and only that row is rebound.
     */
    public void replaceAlbum(Category newAlbum) {
        int pos = adapter.getSelectedItems().get(0);
        adapter.getAlbums().set(pos, newAlbum);
        adapter.notifyItemChanged(pos);
    }

    public AlbumAdapter getAdapter() {
        return adapter;
    }

    /**
     * These calls reach the current adapter, so after a sort or mode change they act on the
     * rebuilt list.
     */
    public int getSelectedCount() {
        return adapter.getSelectedCount();
    }

    public void clearSelection() {
        adapter.clearSelection();
    }

    public void toggleSelection(int position) {
        adapter.toggleSelection(position);
    }
}
