/*
 * Shows the free themes as a three-column grid of ThemeAdapter cells. onCreateView builds the grid
 * and keeps the RecyclerView. refreshThemes reuses that view to swap in a fresh adapter after the
 * stored theme changes.
 */
package com.renroRix.musicplayer.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.adapters.ThemeAdapter;

/**
 * First page of the theme chooser: the free themes. The hosting activity must implement
 * ThemeAdapter.ThemeListener, which the adapter casts it to.
 */
public class FreeThemesFragment extends Fragment {

    /**
     * Stays null until onCreateView runs, and refreshThemes relies on that.
     */
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.theme_page, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.theme_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // No dialog: the chooser stays open after a pick.
        recyclerView.setAdapter(new ThemeAdapter(getActivity(), null));
        return rootView;
    }

    /**
     * A new adapter reads the stored theme_index again, so the tick moves to the current theme.
     */
    public void refreshThemes() {
        // A call made before the view exists does nothing rather than failing.
        if (recyclerView == null) return;
        recyclerView.setAdapter(new ThemeAdapter(getActivity(), null));
    }
}
