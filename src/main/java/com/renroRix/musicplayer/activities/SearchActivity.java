/*
 * Shows every song on the device in a list sorted by "title_key", and filters it live as the user
 * types. A filter keeps songs whose title, artist or path contains the query, ignoring case.
 * AudioPlayService is bound while the screen is resumed. Tapping a result replaces the service
 * queue with the list currently shown and plays the tapped song. A long press offers play next,
 * add to queue, add to playlist and share.
 */
package com.renroRix.musicplayer.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.FavoriteSongAdapter;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.SongAdapter;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.model.Song;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,
    FavoriteSongAdapter.SongActionListener {

    private RecyclerView recyclerView;
    private SongAdapter searchAdapter;
    private AudioPlayService audioService;
    /**
     * Full result of the query done in onCreate. Every filter starts from this list, so removing
     * characters brings results back.
     */
    private ArrayList<Song> allSongs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.themeIndex = prefs.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Loaded once per activity instance, so songs added while the screen is open do not appear
        // until it is recreated.
        allSongs = MediaUtils.queryAllSongs(this, "title_key");
        searchAdapter = new SongAdapter(this, allSongs);
        recyclerView.setAdapter(searchAdapter);
    }

    /**
     * Binding is asynchronous, and onSongClick ignores taps until the connection sets
     * audioService.
     */
    @Override
    protected void onResume() {
        if (audioService == null) {
            bindAudioService();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The reference is cleared on pause, so after a resume taps wait for the new connection.
        if (audioService != null) {
            unbindService(serviceConnection);
            audioService = null;
        }
        super.onPause();
    }

    private void bindAudioService() {
        bindService(new Intent(this, AudioPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search_menu);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Opens the search field expanded as soon as the menu is built, instead of showing only
        // the icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.search_hint));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFavoriteClick(Song song, int position) {
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public boolean onQueryTextChange(String query) {
        ArrayList<Song> result = filterSongs(allSongs, query);
        searchAdapter.syncSongs(result);
        recyclerView.scrollToPosition(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Null fields become empty strings and match nothing. An empty query is contained in every
     * string, so it keeps all songs. Example: query "Beat" becomes "beat"; a song with a null
     * title and artist "Beatles" matches on its artist.
     */
    private ArrayList<Song> filterSongs(ArrayList<Song> songs, String query) {
        query = query.toLowerCase();
        final ArrayList<Song> searchSongs = new ArrayList<>();
        for (Song song : songs) {
            final String title = song.getTitle();
            String lowerTitle = title != null ? title.toLowerCase() : "";
            String lowerArtist;
            try {
                lowerArtist = song.getArtist().toLowerCase();
            } catch (NullPointerException ex) {
                lowerArtist = "";
            }
            String lowerPath;
            try {
                lowerPath = song.getPath().toLowerCase();
            } catch (NullPointerException ex) {
                lowerPath = "";
            }

            if (lowerTitle.contains(query) || lowerArtist.contains(query) || lowerPath.contains(query)) {
                searchSongs.add(song);
            }
        }
        return searchSongs;
    }

    @Override
    public void onSongClick(ArrayList<Song> items, int position) {
        if (audioService == null){
            return;
        }
        audioService.setQueue(items);
        audioService.setProgressPercent(0);
        audioService.setProgressMs(0L);
        audioService.setLastPositionMs(0L);

        audioService.getMediaPlayer().reset();
        audioService.playSongAt(position);
        // Shuffle is applied after playback starts, and the chosen song's title is passed to
        // shuffleQueue.
        if (audioService.isShuffled()) {
            audioService.shuffleQueue(items.get(position).getTitle());
        }
    }

    @Override
    public void onSongLongClick(final Song song, int position) {
        // The choice index follows the order of R.array.context_menu: 0 plays next, 1 appends to
        // the queue, 2 adds to a playlist, 3 shares.
        new AlertDialog.Builder(this).setTitle(song.getTitle()).setItems(R.array.context_menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0:
                        audioService.addToPlayNext(song);
                        break;
                    case 1:
                        audioService.addToQueue(song);
                        break;
                    case 2:
                        MediaUtils.showAddToPlaylistDialog(SearchActivity.this, song);
                        break;

                    case 3:
                        startActivity(Intent.createChooser(MediaUtils.createShareSongIntent(SearchActivity.this,
                            song), getString(R.string.share_sound_file)));
                        break;

                    default:
                        break;
                }
            }
        }).show();
    }
}
