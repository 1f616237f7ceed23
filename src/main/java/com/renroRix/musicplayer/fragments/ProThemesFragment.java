/*
 * Shows the pro themes in a three-column grid and rebuilds its ThemeProAdapter whenever the set of
 * unlocked themes changes. onCreateView builds the first adapter. unlockTheme reads the current
 * unlocked positions from that adapter, saves the larger list under LOCKED in the default shared
 * preferences, and then calls refreshThemes so that a fresh adapter reads the saved list. Both
 * later methods return early while recyclerView or adapter is still null, which is the case before
 * onCreateView has run.
 */
package com.renroRix.musicplayer.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.adapters.ThemeProAdapter;

import java.util.ArrayList;

/**
 * Second page of the theme chooser: the pro themes, locked until unlocked through unlockTheme.
 */
public class ProThemesFragment extends Fragment {

    private RecyclerView recyclerView;
    private ThemeProAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.theme_page, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.theme_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new ThemeProAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * A new adapter reads theme_index and the LOCKED list again.
     */
    public void refreshThemes() {
        if (recyclerView == null) return;
        adapter = new ThemeProAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Adds the pro-list position to the LOCKED preference, the Gson list of unlocked positions that
     * ThemeProAdapter reads, and redraws the page.
     */
    public void unlockTheme(int position) {
        if (adapter == null) return;
        // Copying into a new list leaves the adapter's list untouched. A position that is already
        // present is not added again, so unlocking the same theme twice writes the same list.
        ArrayList<Integer> unlocked = new ArrayList<>(adapter.getLockedThemes());
        if (!unlocked.contains(position)) {
            unlocked.add(position);
        }
        // apply writes to disk in the background, but the in-memory preferences hold the new value
        // at once, so the adapter that refreshThemes builds next already sees it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("LOCKED", new Gson().toJson(unlocked))
                .apply();
        refreshThemes();
    }
}
