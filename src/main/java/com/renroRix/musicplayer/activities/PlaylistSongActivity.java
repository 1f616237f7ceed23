package com.renroRix.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.FavoriteSongAdapter;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.PlaylistAdapter;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.SelectMultipleAdapter;
import com.renroRix.musicplayer.itemtouch.DragStarter;
import com.renroRix.musicplayer.itemtouch.SwipeDragCallback;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The songs of one playlist, started with PLAYLIST_NAME and PLAYLIST_ID. A tap plays the list, the
 * handle drags a row to a new place and a swipe removes it; both are written to the playlist. The
 * menu adds songs picked from the whole library.
 */
public class PlaylistSongActivity extends AppCompatActivity
        implements View.OnClickListener, DragStarter, FavoriteSongAdapter.SongActionListener {

    private AudioPlayService playService;
    private PlaylistAdapter adapter;
    private ItemTouchHelper touchHelper;
    private long playlistId;
    private String playlistName;

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            playService = binder.getService();
            updateNowPlaying();
            // updateNowPlaying always shows the pause icon, so the real state is set after it.
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);
        RelativeLayout nowPlayingBar = (RelativeLayout) findViewById(R.id.include);
        nowPlayingBar.setOnClickListener(this);
        nowPlayingBar.setBackgroundResource(ThemeUtils.getToolColorRes(this, MainActivity.themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_song_screen);

        MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        // The launching intent must carry both extras.
        playlistName = getIntent().getExtras().getString("PLAYLIST_NAME");
        playlistId = getIntent().getExtras().getLong("PLAYLIST_ID");

        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(playlistName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.playlist_song_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, MediaUtils.queryPlaylistSongs(this, playlistId), playlistId);
        recyclerView.setAdapter(adapter);

        // Drag starts from the row handle only; swipes remove the row from the playlist.
        touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter, false));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    protected void onResume() {
        if (playService == null) {
            bindService(new Intent(this, AudioPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        if (playService != null) {
            unbindService(serviceConnection);
            playService = null;
        }
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_song_screen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_add_songs) {
            showAddSongsDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists every song with a checkbox; OK appends the checked ones to the end of the playlist and
     * reloads the list.
     */
    private void showAddSongsDialog() {
        final SelectMultipleAdapter selectAdapter = new SelectMultipleAdapter(
                MediaUtils.queryAllSongs(this, MediaStore.Audio.Media.TITLE + " ASC"));
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(selectAdapter);

        new AlertDialog.Builder(this)
                .setTitle(R.string.playlist_song_add_songs)
                .setView(recyclerView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Integer> positions = selectAdapter.getSelectedItems();
                        ArrayList<Song> selected = new ArrayList<>();
                        for (int position : positions) {
                            selected.add(selectAdapter.getItems().get(position));
                        }
                        if (selected.isEmpty()) return;
                        MediaUtils.appendSongsToPlaylist(playlistId, selected, PlaylistSongActivity.this);
                        adapter.setSongs(MediaUtils.queryPlaylistSongs(PlaylistSongActivity.this, playlistId))
                                .notifyDataSetChanged();
                        Toast.makeText(PlaylistSongActivity.this,
                                getString(R.string.song_added_to_playlist) + playlistName, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onSongClick(ArrayList<Song> songs, int position) {
        if (playService == null) return;
        // The queue is replaced by this playlist and playback starts at the tapped song.
        playService.setQueue(songs);
        playService.resetProgress();
        playService.getMediaPlayer().reset();
        playService.playSongAt(position);
    }

    @Override
    public void onSongLongClick(final Song song, final int position) {
        new AlertDialog.Builder(this)
                .setTitle(song.getTitle())
                .setItems(R.array.playlist_song_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row of R.array.playlist_song_actions.
                        switch (which) {
                            case 0:
                                if (playService != null) playService.addToPlayNext(song);
                                break;
                            case 1:
                                if (playService != null) playService.addToQueue(song);
                                break;
                            case 2:
                                if (MediaUtils.removeSongFromPlaylist(PlaylistSongActivity.this, playlistId, song,
                                        getString(R.string.playlist_song_removed), true)) {
                                    adapter.removeItem(position);
                                }
                                break;
                            case 3:
                                startActivity(Intent.createChooser(
                                        MediaUtils.createShareSongIntent(PlaylistSongActivity.this, song),
                                        getString(R.string.share_sound_file)));
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onFavoriteClick(Song song, int position) {
        // Playlist rows have no favorite button.
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onClick(View v) {
        if (playService == null) return;

        if (playService.getQueue().isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_play:
                if (playService.getMediaPlayer().isPlaying()) {
                    playService.getMediaPlayer().pause();
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    playService.pause();
                } else {
                    if (!playService.requestFocus()) return;
                    playService.getMediaPlayer().start();
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                    playService.play();
                }
                break;
            case R.id.imageButton_next:
                playService.playNext();
                break;
            case R.id.imageButton_previous:
                playService.playPrevious();
                break;
            case R.id.include:
                startActivity(new Intent(this, PlayScreenActivity.class));
                break;
        }
    }

    /**
     * Shows the current song of the service in the now-playing bar. Does nothing while unbound or
     * with an empty queue.
     */
    private void updateNowPlaying() {
        if (playService == null || playService.getQueue().isEmpty()) return;
        Song song = playService.getQueue().get(playService.getSongPosition());
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());

        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), song.getAlbumId());
        // The file's modification time keys the cached artwork.
        String path = song.getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
            GlideHelper.with(this)
                    .load(albumArtUri)
                    .apply(new RequestOptions()
                            .signature(new ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank")))
                            .placeholder(R.drawable.ic_audiotrack_white_48dp)
                            .error(R.drawable.ic_audiotrack_white_48dp))
                    .into(albumArtView);
        }
    }
}
