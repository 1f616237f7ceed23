/*
 * Shows the songs of one album from the media store, marks those already in the Favorites
 * playlist, and drives a bound AudioPlayService from a playback bar, a shuffle button and the
 * options menu. onCreate reads the album id and name from the intent, loads the backdrop art and
 * the song list, then hands both to a FavoriteSongAdapter. The service is bound and the broadcast
 * receiver registered in onResume, and both are released in onPause, so playService is null
 * whenever the activity is not in the foreground and every service-dependent handler returns early
 * then. A long click starts an action mode in which clicks toggle selection, and its menu acts on
 * getSelectedSongs. Deletion may first send the user to a storage tree picker and resume in
 * onActivityResult.
 */
package com.renroRix.musicplayer.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.FavoriteSongAdapter;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.GridSpacingDecoration;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.SdCardAdapter;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from its own controls through onClick and song events from the adapter through
 * the SongActionListener callbacks.
 */
public class AlbumActivity extends AppCompatActivity
        implements View.OnClickListener, FavoriteSongAdapter.SongActionListener {

    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;
    /**
     * Non-null only while the selection action mode is shown; onDestroyActionMode resets it, and
     * onSongClick uses it to choose between selecting and playing.
     */
    private ActionMode actionMode;
    /**
     * The album's songs as loaded in onCreate, shared with the adapter and used again by the
     * shuffle button to fill the queue.
     */
    private ArrayList<Song> songs;
    private AlbumActivity.ActionModeCallback actionModeCallback = new AlbumActivity.ActionModeCallback();
    /**
     * Set in onServiceConnected and cleared in onPause, so it is null before binding completes and
     * after the activity leaves the foreground.
     */
    private AudioPlayService playService;
    FavoriteSongAdapter songAdapter;
    /**
     * Registered in onResume and unregistered in onPause through LocalBroadcastManager, so it only
     * updates views while the activity is visible.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // The play-button broadcast carries the playing state as an extra; a missing extra
                // counts as not playing and shows the play icon.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }

            }
        }
    };

    /**
     * Binding callback created once per activity; bindPlayService and onPause pass this same
     * instance, which unbindService requires.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only because the service runs in this process and returns its
            // LocalBinder.
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            //get service
            playService = binder.getService();
            // Once connected, the now-playing bar is filled immediately so it matches the
            // service's queue without waiting for a broadcast.
            updateNowPlaying();

            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        // Nothing is cleared here, so playService keeps its value until onPause sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };


    /**
     * Fills the playback bar from the song at the service's current position in its queue; with no
     * service or an empty queue it leaves the bar as it is.
     */
    private void updateNowPlaying() {

        if (playService == null || playService.getQueue().isEmpty()) {
            return;
        }
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(playService.getQueue().get(playService.getSongPosition()).getTitle());
        artistView.setText(playService.getQueue().get(playService.getSongPosition()).getArtist());

        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), playService.getQueue().get(playService.getSongPosition()).getAlbumId());

        String path = playService.getQueue().get(playService.getSongPosition()).getPath();

        // isDestroyed exists only from API 17, so on older devices the bar's artwork is never
        // loaded.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // make sure the Activity has not been destroyed
            if (!isDestroyed()) {
                // The request signature comes from File.lastModified of the song's file, which is 0
                // when no such file exists, or from "blank" when the path is null.
                GlideHelper.with(this).load(albumArtUri)
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()
                                .error(R.drawable.ic_audiotrack_white_48dp)
                                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                                .signature(new ObjectKey(String.valueOf(path != null ? new File(path).lastModified() : "blank"))))
                        .into(albumArtView);
            }
        }
    }

    /**
     * Finds the playback bar and header views, routes every control to onClick, and colours them
     * from the saved theme index.
     */
    private void bindViews() {
        titleView = findViewById(R.id.textView4);
        artistView = findViewById(R.id.textView5);
        albumArtView = findViewById(R.id.imageView2);
        playButton = findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.imageButton_previous);
        prevButton.setOnClickListener(this);

        RelativeLayout playBackBar = findViewById(R.id.include);
        playBackBar.setOnClickListener(this);

        FloatingActionButton fab = findViewById(R.id.album_fab);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme index defaults to 0 when never saved; the same index selects the accent for
        // the button, the scrim for the collapsing toolbar and the bar background.
        int themeIndex = prefs.getInt("theme_index", 0);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this,
                ThemeUtils.getAccentThemeRes(this, themeIndex)));
        fab.setOnClickListener(this);

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.main_collapsing);
        collapsingToolbarLayout.setContentScrim(ContextCompat.getDrawable(this
                , ThemeUtils.getThemeRes(this, themeIndex)));

        // R.id.include is the same playback bar found above, now given the theme's toolbar colour.
        View layout = findViewById(R.id.include);
        layout.setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    /**
     * Expects the intent extras to hold ALBUM_NAME and ALBUM_ID; without extras getExtras returns
     * null and the calls below throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = sharedPreferences.getInt("theme_index", 0);

        // Copies the index into MainActivity's static field, state shared with that activity.
        MainActivity.themeIndex = themeIndex;
        ThemeUtils.applyWindowTheme(this, themeIndex);

        String albumName = getIntent().getExtras().getString("ALBUM_NAME");
        long albumId = getIntent().getExtras().getLong("ALBUM_ID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Views are bound before the toolbar becomes the action bar, and the album name becomes
        // its title.
        bindViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(albumName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView albumArt = findViewById(R.id.main_backdrop);
        RecyclerView recyclerView = findViewById(R.id.album_recycler_view);

        // The media store serves album artwork at this content URI with the album id appended; a
        // missing image leaves the backdrop empty.
        Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // make sure the Activity has not been destroyed
            if (!isDestroyed()) {
                // The signature comes from the album's modification date, so Glide's cached image
                // is replaced only when that date changes.
                GlideHelper.with(this).load(albumArtUri)
                        .signature(new ObjectKey(String.valueOf(MediaUtils.getAlbumDateModified(this, albumId))))
                        .centerCrop().into(albumArt);
            }
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Loads every song of this album; the same list object is given to the adapter below.
        songs = MediaUtils.querySongsByAlbum(this, albumId);

        // A result of -1 means no Favorites playlist was found, and then no song is marked.
        long favId = MediaUtils.getPlaylistIdOrFavorites(this, "Favorites");
        if (favId != -1) {
            ArrayList<Song> favSongs = MediaUtils.queryPlaylistSongs(this, favId);
            for (int i = 0; i < favSongs.size(); i++) {
                Song s = favSongs.get(i);
                // Favorites are matched to album songs through Song.equals via indexOf; each match
                // has its selected flag set, which the adapter uses as the favourite mark.
                int index = songs.indexOf(s);
                if (index != -1) {
                    songs.get(index).setSelected(true);
                }
            }
        }
        songAdapter = new FavoriteSongAdapter(this, songs, favId);
        recyclerView.setAdapter(songAdapter);

    }

    /**
     * Binds only when no service is held, so coming back to the activity after onPause binds
     * again.
     */
    @Override
    protected void onResume() {
        if (playService == null) {
            bindPlayService();
        }
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
     * onServiceConnected.
     */
    private void bindPlayService() {
        bindService(new Intent(this, AudioPlayService.class)
                , serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Unbinding and clearing playService here pairs with the bind in onResume; the receiver is
     * unregistered in the same pause.
     */
    @Override
    protected void onPause() {
        if (null != playService) {
            unbindService(serviceConnection);
            playService = null;
        }
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * Each handled item returns true so the framework stops handling it; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this activity and returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        if (item.getItemId() == R.id.action_share) {
            Intent shareIntent = MediaUtils.createShareAppIntent();
            startActivity(shareIntent);
            return true;
        }

        if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.showFeedbackDialog(this);
            return true;
        }

        if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
            return true;
        }

        if (item.getItemId() == R.id.action_search) {

            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * While the action mode is open a click only toggles that row's selection; outside it the
     * click plays the song, and nothing happens if no service is bound.
     */
    @Override
    public void onSongClick(ArrayList<Song> list, int position) {
        if (actionMode != null) {
            updateActionModeTitle(position);
        } else {
            if (playService == null) return;
            // The queue counts as unchanged only when the value from getProgressMs equals the
            // first song's id and the sizes match. setProgressMs below stores that id, so the two must stay
            // in step. In that case the queue is kept and only the position changes. The list must
            // not be empty.
            if (playService.getProgressMs() == list.get(0).getId()
                    && playService.getQueue().size() == list.size()) {
                playService.getMediaPlayer().reset();
                playService.playSongAt(position);

            } else {
                // A new queue starts from scratch: the service's progress fields are reset before
                // the song at the clicked position is played.
                playService.setQueue(list);
                playService.setProgressMs(list.get(0).getId());
                playService.setProgressPercent(0);
                playService.setLastPositionMs(0L);
                playService.getMediaPlayer().reset();
                playService.playSongAt(position);
                // When shuffle is on, the fresh queue is shuffled around the clicked song's title
                // so that song stays the current one.
                if (playService.isShuffled()) {
                    playService.shuffleQueue(list.get(position).getTitle());
                }
            }
        }
    }

    /**
     * The first long click opens the action mode; every long click, the first included, toggles
     * the clicked row.
     */
    @Override
    public void onSongLongClick(Song song, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        updateActionModeTitle(position);
    }

    /**
     * Adds or removes the song in the Favorites playlist depending on its selected flag, and
     * changes the flag only when the playlist call reports success.
     */
    @Override
    public void onFavoriteClick(Song song, int position) {
        if (playService == null) return;
        // The queue may hold its own Song objects, so the matching queue entry found through
        // indexOf is updated as well to keep its favourite mark in step.
        int indexOfQueue = playService.getQueue().indexOf(song);
        if (song.isSelected()) {
            if (MediaUtils.removeSongFromPlaylist(this,
                    MediaUtils.findPlaylistId(this, "Favorites"),
                    song, getResources().getString(R.string.toast_remove_fav), true)) {
                song.setSelected(false);
                if (indexOfQueue != -1) {
                    playService.getQueue().get(indexOfQueue).setSelected(false);
                }
                songAdapter.refreshItem(position);
            }
        } else {
            if (MediaUtils.addSongToPlaylist(this,
                    MediaUtils.findPlaylistId(this, "Favorites"),
                    song, getResources().getString(R.string.toast_add_fav))) {
                song.setSelected(true);
                if (indexOfQueue != -1) {
                    playService.getQueue().get(indexOfQueue).setSelected(true);
                }
                songAdapter.refreshItem(position);
            }
        }
        // The result is set whether or not the playlist call succeeded, so the caller sees result
        // code 147 with FAV_CHANGE true after any favourite click.
        Intent i = new Intent();
        i.putExtra("FAV_CHANGE", true);
        setResult(147, i);
    }

    /**
     * Handles the contextual menu shown while songs are selected; each action reads the current
     * selection through getSelectedSongs.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String tag = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on invalidate.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_mode_delete: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlbumActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title_delete));
                    builder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On Lollipop and later, deletion waits until the app holds at
                                    // least one persisted URI permission; until then a hint dialog
                                    // leads to the tree picker, and the deletion happens later in
                                    // onActivityResult.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                            && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                        AlertDialog.Builder b = new AlertDialog.Builder(AlbumActivity.this);
                                        View view = LayoutInflater.from(AlbumActivity.this).inflate(R.layout.sd_dialog, null);
                                        RecyclerView recyclerView = view.findViewById(R.id.dialog_recyclerView);
                                        // The hint dialog shows the four sdcard pictures in two
                                        // columns with spacing of 10.
                                        recyclerView.setLayoutManager(new GridLayoutManager(AlbumActivity.this, 2));
                                        recyclerView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
                                        b.setView(view);
                                        b.setTitle(R.string.dialog_title_hint);
                                        b.setMessage(R.string.dialog_permission_msg);
                                        b.setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                // Request code 92 must match the check in
                                                // onActivityResult, which takes the permission and
                                                // then runs the deletion.
                                                startActivityForResult(i, 92);
                                                dialog.dismiss();
                                            }
                                        });
                                        b.setNegativeButton(android.R.string.cancel, null);
                                        Dialog d = b.create();
                                        recyclerView.setAdapter(new SdCardAdapter(
                                                new int[]{R.drawable.sdcard1, R.drawable.sdcard2, R.drawable.sdcard3, R.drawable.sdcard4}));
                                        d.show();
                                    } else {
                                        deleteSelectedSongs();
                                    }
                                    dialog.dismiss();
                                }
                            });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                    return true;
                }

                case R.id.menu_mode_share_song: {
                    MediaUtils.shareSongs(AlbumActivity.this, getSelectedSongs());
                    return true;
                }

                case R.id.menu_mode_add_to_playlist: {
                    ContextThemeWrapper popupContext = new ContextThemeWrapper(AlbumActivity.this, R.style.PopupMenu);
                    // The popup is anchored on the toolbar's search item and lists every playlist
                    // name, each with its index in names as the item id.
                    final PopupMenu popup = new PopupMenu(popupContext, findViewById(R.id.action_search));
                    final String[] names = MediaUtils.getPlaylistNames(AlbumActivity.this);
                    for (int i = 0; i < names.length; i++) {
                        popup.getMenu().add(0, i, 0, names[i]);
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Index 0 opens the create-playlist dialog for the selection; any
                            // other index adds the selection to the playlist with that name, and
                            // the toast text ends with the name.
                            if (item.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(AlbumActivity.this, getSelectedSongs());
                            } else {
                                MediaUtils.addSongsToPlaylist(AlbumActivity.this,
                                        MediaUtils.findPlaylistId(AlbumActivity.this, names[item.getItemId()]),
                                        getSelectedSongs(),
                                        getResources().getString(R.string.song_added_to_playlist)
                                                + names[item.getItemId()]);
                            }

                            return true;
                        }
                    });
                    popup.show();
                    return true;
                }

                case R.id.menu_mode_add_to_queue: {
                    // Queue actions hand the whole selection to the service and are skipped when
                    // no service is bound.
                    if (playService != null) playService.addAllToQueue(getSelectedSongs());
                    return true;
                }

                case R.id.menu_mode_play_next: {

                    if (playService != null) playService.addAllToPlayNext(getSelectedSongs());

                    return true;
                }
                // Only the first selected song becomes the ringtone, and only when the
                // write-settings permission check passes.
                case R.id.action_set_as_ringtone: {
                    if (MediaUtils.checkWriteSettingsPermission(AlbumActivity.this)) {
                        MediaUtils.setAsRingtone(AlbumActivity.this, getSelectedSongs().get(0));
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Runs whenever the mode ends, by user dismissal or finish; clearing the selection and the
         * field lets the next long click start a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            songAdapter.clearSelection();
            actionMode = null;
        }
    }

    private void updateActionModeTitle(int position) {

        // Toggling comes first so the count includes this click. With nothing selected the mode
        // gets finish(). Otherwise the text is the count followed by items_selected; for example, three
        // selected songs give "3" plus that string.
        songAdapter.toggleSelection(position);
        int count = songAdapter.getSelectedCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + getResources().getString(R.string.items_selected));
            actionMode.invalidate();
        }
    }

    /**
     * Handles the playback bar buttons, the bar itself and the shuffle button.
     */
    @Override
    public void onClick(View v) {
        // With no bound service every control is ignored. With an empty queue the playback bar's
        // controls only show a toast; the shuffle button fills the queue itself.
        if (playService == null) return;

        if (playService.getQueue().isEmpty() && v.getId() != R.id.album_fab) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.imageButton_play:
                // Pausing updates the player and the icon first, then tells the service; resuming
                // needs audio focus, and when focus is refused nothing changes.
                if (playService.getMediaPlayer().isPlaying()) {
                    playService.getMediaPlayer().pause();
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    playService.pause();
                } else {

                    if (!playService.requestFocus()) return;
                    playService.getMediaPlayer().start();
                    ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                    playService.play();
                }
                break;

            case R.id.imageButton_next:
                playService.playNext();
                break;

            case R.id.imageButton_previous:
                playService.playPrevious();
                break;

            // Tapping the playback bar opens the full play screen.
            case R.id.include:
                startActivity(new Intent(this, PlayScreenActivity.class));
                break;

            case R.id.album_fab:

                // An album with no songs leaves the queue untouched; otherwise the queue becomes
                // this album's songs and is shuffled and restarted.
                if (songs != null && songs.isEmpty()) return;

                playService.setQueue(songs);
                if (!playService.getQueue().isEmpty()) {
                    playService.shuffleAndRestart();
                }
                break;


        }

    }

    /**
     * Reuses the main menu but drops its settings entry on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.removeItem(R.id.action_setting);
        return true;
    }

    // Shows the sleep timer dialog and wires up its controls
    private void showSleepTimerDialog() {
        if (playService == null) return;

        final AppCompatDialog sleepDialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        sleepDialog.setContentView(R.layout.sleep_time_dialog);


        final SeekBar seekBar = sleepDialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = sleepDialog.findViewById(R.id.time_left);
        final TextView timeTitleText = sleepDialog.findViewById(R.id.time_title);
        final Button statusButton = sleepDialog.findViewById(R.id.time_button_status);
        final Button cancelButton = sleepDialog.findViewById(R.id.time_button_cancel);

        // The dialog starts from the last saved value under SLEEP_TIME, 0 when nothing was saved
        // yet.
        int savedPosition = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText("" + savedPosition);
        timeTitleText.setText(getString(R.string.dialog_sleep_after)
                + savedPosition + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(savedPosition);

        // The timer counts as running only when the service has a countdown timer and reports it
        // active; then the seek bar is locked and the button offers to disable.
        if (playService.getCountDownTimer() != null && playService.isTimerActive()) {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else {
            sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepDialog.dismiss();
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label holds the state: when it reads the enable string, case
                // ignored, a timer starts with the seek bar's value; otherwise any running timer
                // is cancelled and the service is marked inactive.
                if (statusButton.getText().toString().toLowerCase()
                        .equals(getResources().getString(R.string.enable).toLowerCase())) {
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);
                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));
                } else {
                    if (playService.isTimerActive())
                        playService.getCountDownTimer().cancel();
                    playService.setTimerActive(false);
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);

                    sleepDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // Each press of the status button saves the current seek bar value, so the next
                // dialog opens at it.
                PreferenceManager.getDefaultSharedPreferences(AlbumActivity.this)
                        .edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });
        // Moving the seek bar only updates the two labels; the timer itself changes only through
        // the status button.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTitleText.setText(getString(R.string.dialog_sleep_after)
                        + progress + getString(R.string.dialog_sleep_minute));
                timeLeftText.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sleepDialog.show();
    }

    /**
     * Cancelled or failed results are ignored; only a successful tree pick with request code 92
     * leads to deletion.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode != RESULT_OK) {
            return;
        }
        // A storage tree was picked: keep write access to it and retry the deletion
        if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri treeUri = resultData.getData();
            android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri);
            // Granting and then persisting read and write access to the picked tree makes the
            // persisted permission list non-empty, so later deletions skip the picker.
            grantUriPermission(getPackageName(), treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            deleteSelectedSongs();
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Deletes the selected songs, removes those actually deleted from the adapter's list, and
     * reports either the deleted count or that some could not be deleted.
     */
    private void deleteSelectedSongs() {
        ArrayList<Song> deletedSongs = MediaUtils.deleteSongs(this, getSelectedSongs());
        // The selection is read again here; it is still valid because rows are removed from the
        // list only after this comparison.
        if (deletedSongs.size() != getSelectedSongs().size()) {
            Toast.makeText(this, getResources()
                    .getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deletedSongs);
            songAdapter.refreshList();
        } else {
            // With every selected song deleted, the toast starts with the count; for example three
            // deleted songs give "3" followed by toast_song_delete.
            Toast.makeText(this, deletedSongs.size() + getResources()
                    .getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
            songAdapter.getSongs().removeAll(deletedSongs);
            songAdapter.refreshList();
        }
        // Finishing the mode triggers onDestroyActionMode, which clears the adapter's selection.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Maps the adapter's selected positions to songs in its current list, in the order
     * getSelectedItems returns them; positions must still be valid, so this is read before any
     * rows are removed.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> selectedPositions = songAdapter.getSelectedItems();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (Integer position : selectedPositions) {
            selectedSongs.add(songAdapter.getSongs().get(position));
        }
        return selectedSongs;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
