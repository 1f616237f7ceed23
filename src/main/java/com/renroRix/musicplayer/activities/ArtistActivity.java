/*
 * Shows one artist's screen: it reads the artist name and id from the starting intent, lists that
 * artist's albums in a horizontal strip and songs in a vertical list, and flags songs that already
 * sit in the "Favorites" playlist. A bound AudioPlayService drives a small now-playing bar, the
 * shuffle FAB, the row callbacks and the sleep timer dialog. The player field is non-null only
 * between onServiceConnected and onPause, so most handlers return early while it is unset. The
 * broadcast receiver is registered in onResume and unregistered in onPause, and refreshes the bar
 * between those calls. Deleting from the multi-select action mode may first send the user to a
 * document-tree picker with request code 92. onActivityResult keeps the granted tree permission
 * and then deletes the still-selected songs.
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
import android.view.MenuInflater;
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
import com.renroRix.musicplayer.AlbumAdapter;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.FavoriteSongAdapter;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.GridSpacingDecoration;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.adapters.SdCardAdapter;
import com.renroRix.musicplayer.model.Category;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the playback bar buttons, the bar itself and the FAB, and
 * implements the album-strip and song-row listener interfaces; it passes itself as the context to
 * both adapters it creates.
 */
public class ArtistActivity extends AppCompatActivity implements View.OnClickListener, AlbumAdapter.OnAlbumClickListener, FavoriteSongAdapter.SongActionListener {

    private TextView titleView;
    private TextView subtitleView;
    private ImageView albumArtView;
    /**
     * Holds the artist's songs from querySongsByArtist, and the same list is handed to the
     * adapter. Here setSelected marks favorites, while action-mode selection is tracked separately
     * by the adapter through toggleSelection.
     */
    private ArrayList<Song> songs;
    private FavoriteSongAdapter adapter;
    private ImageButton playButton;
    /**
     * One callback instance serves every action mode started from a long click.
     */
    private ArtistActivity.ActionCallback actionCallback = new ArtistActivity.ActionCallback();
    /**
     * Non-null only while multi-select mode is showing; onDestroyActionMode sets it back to null,
     * and onSongClick uses it to choose between toggling a selection and playing.
     */
    private ActionMode actionMode;
    /**
     * Set in onServiceConnected and cleared in onPause after unbinding, so null means there is no
     * usable service yet.
     */
    private AudioPlayService player;
    /**
     * Handles two local actions: the first redraws the whole now-playing bar, and the second only
     * swaps the play button icon from the "isPlaying" extra, which shows the play icon when the
     * extra is missing (default false).
     */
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
    /**
     * On connect, updateNowPlaying sets the pause icon unconditionally, so the isPlaying check has
     * to run after it to correct the icon when nothing is playing.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder ibinder) {
            player = ((AudioPlayService.LocalBinder) ibinder).getService();
            updateNowPlaying();
            if (player.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Reads the song at getSongPosition() from the service queue and copies its title, artist and
     * album art into the bar. It returns early when the service is unbound or the queue is empty,
     * and the views then keep whatever they showed before.
     */
    private void updateNowPlaying() {
        if (player == null || player.getQueue().isEmpty()) return;
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(player.getQueue().get(player.getSongPosition()).getTitle());
        subtitleView.setText(player.getQueue().get(player.getSongPosition()).getArtist());
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), player.getQueue().get(player.getSongPosition()).getAlbumId());
        String songPath = player.getQueue().get(player.getSongPosition()).getPath();
        // isDestroyed() exists only from API 17, so on older versions the art is not loaded at
        // all. The check also avoids starting a Glide load into a destroyed activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed()) {
                // The key string is the last-modified time of the file at getPath(), or
                // "blank" when that is null. It changes whenever that file is rewritten.
                GlideHelper.with(this)
                        .load(uri)
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                        .signature(new ObjectKey(songPath != null ? String.valueOf(new File(songPath).lastModified()) : "blank"))
                        .error(R.drawable.ic_audiotrack_white_48dp)
                        .placeholder(R.drawable.ic_audiotrack_white_48dp)
                        .into(albumArtView);
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. It wires
     * this activity as the click listener and themes the FAB, the collapsing toolbar scrim and the
     * bar background from the "theme_index" preference.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        subtitleView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_next)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButton_previous)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.include))
                .setOnClickListener(this);
        // Reads the same key and default (0) that onCreate stores into MainActivity.themeIndex, so
        // both give the same index.
        int index = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.artist_fab);
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this, index)));
        fab.setOnClickListener(this);
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.artist_main_collapsing);
        toolbarLayout.setContentScrim(ContextCompat.getDrawable(this, ThemeUtils.getThemeRes(this, index)));
        (findViewById(R.id.include)).setBackgroundResource(ThemeUtils.getToolColorRes(this, index));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.artist_screen);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this);
        // Writes the shared static MainActivity.themeIndex, so any screen that reads that field
        // later sees the stored theme.
        MainActivity.themeIndex = sharedPreferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);
        String artist = getIntent().getExtras().getString("ARTIST_NAME");
        long artistId = getIntent().getExtras().getLong("ARTIST_ID");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        initViews();
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(artist);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RecyclerView songRecyclerView = (RecyclerView) findViewById(R.id.album_recycler_view);
        RecyclerView albumRecyclerView = (RecyclerView) findViewById(R.id.toolbar_recycler_view);
        // Albums scroll horizontally inside the toolbar area, even though the adapter is built
        // with its VIEW_GRID mode.
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(ArtistActivity.this, LinearLayoutManager.HORIZONTAL, false));
        ArrayList<Category> albums = MediaUtils.queryAlbumsByArtist(this, artistId);

        albumRecyclerView.setAdapter(new AlbumAdapter(ArtistActivity.this, albums, AlbumAdapter.VIEW_GRID));
        songRecyclerView.setLayoutManager(new LinearLayoutManager(ArtistActivity.this));
        songs = MediaUtils.querySongsByArtist(ArtistActivity.this, artistId);
        // Check for song is in favorite playlist or not
        long favoritePlaylistId = MediaUtils.getPlaylistIdOrFavorites(this, "Favorites");
        // -1 means no "Favorites" playlist was found; then no song is flagged and the adapter
        // receives -1 as the playlist id.
        if (favoritePlaylistId != -1) {
            ArrayList<Song> favoriteSongs = MediaUtils.queryPlaylistSongs(this, favoritePlaylistId);
            for (int i = 0; i < favoriteSongs.size(); i++) {
                Song favoriteSong = favoriteSongs.get(i);
                // Matching relies on Song.equals: if a favorite equals the song at index 3, only
                // that entry is flagged. The loop runs one indexOf scan per favorite.
                int indexOfSong = songs.indexOf(favoriteSong);
                if (indexOfSong != -1) songs.get(indexOfSong).setSelected(true);
            }
        }
        adapter = new FavoriteSongAdapter(ArtistActivity.this, songs, favoritePlaylistId);
        songRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        // Binding is asynchronous, so player stays null until onServiceConnected runs; clicks made
        // in the meantime return early.
        if (player == null) bindPlayService();
        super.onResume();
        // listen for now-playing and play button updates
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    private void bindPlayService() {
        Intent i = new Intent(this, AudioPlayService.class);
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Unbinding and clearing player here pairs with the bind in onResume, so each visible
        // session gets a fresh connection and the guard in onResume binds again.
        if (player != null) {
            unbindService(serviceConnection);
            player = null;
        }
        super.onPause();
        // Pairs with the registration in onResume, so the receiver never touches the views while
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Reuses the shared main menu but drops its settings entry for this screen.
        menu.removeItem(R.id.action_setting);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar up arrow behaves exactly like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (menuItem.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
            return true;
        } else if (menuItem.getItemId() == R.id.action_feedback) {
            MediaUtils.showFeedbackDialog(this);
            return true;
        } else if (menuItem.getItemId() == R.id.action_equalizer) {
            Intent intent = new Intent(this, EqualizerActivity.class);
            startActivity(intent);
            return true;
        } else if (menuItem.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
            return true;
        } else if (menuItem.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override//SongActionListener item click listener
    public void onSongClick(ArrayList<Song> songs, int songPos) {
        if (actionMode != null) {
            updateSelection(songPos);
        } else {
            if (player == null) return;
            // lastPositionMs holds the first song's id as a marker for the loaded list. When the
            // marker and the size both match, the queue is kept and only the position changes.
            if (player.getLastPositionMs() == songs.get(0).getId() && player.getQueue().size() == songs.size()) {
                // reset() returns the MediaPlayer to its idle state before playSongAt starts the
                // chosen index in the unchanged queue.
                player.getMediaPlayer().reset();
                player.playSongAt(songPos);
            } else {
                // A different list replaces the queue, stores the first song's id as the marker
                // and zeroes both progress values. Example: an artist list of 12 songs whose first
                // id is 57; a later tap on the same list finds marker 57 and size 12 and takes the
                // branch above.
                player.setQueue(songs);
                player.setLastPositionMs(songs.get(0).getId());
                player.setProgressPercent(0);
                player.setProgressMs(0);
                player.getMediaPlayer().reset();
                player.playSongAt(songPos);
                // Shuffling happens after playback starts and gets the chosen song's title, so a
                // shuffled queue is rebuilt around the song just picked.
                if (player.isShuffled()) player.shuffleQueue(songs.get(songPos).getTitle());
            }
        }
    }

    @Override//SongActionListener item long click listener
    public void onSongLongClick(Song song, int songPos) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionCallback);
        }
        updateSelection(songPos);
    }

    @Override//SongActionListener favorite song click listener
    public void onFavoriteClick(Song song, int songPosition) {
        if (player == null) return;
        int queuePos = player.getQueue().indexOf(song);
        if (song.isSelected()) {// remove item from favorite list
            if (MediaUtils.removeSongFromPlaylist(this, MediaUtils.findPlaylistId(this, "Favorites"), song, getResources().getString(R.string.toast_remove_fav), true)) {
                song.setSelected(false);
                if (queuePos != -1) player.getQueue().get(queuePos).setSelected(false);
                adapter.notifyItemChanged(songPosition);
            }
        } else {// add item to favorite list
            if (MediaUtils.addSongToPlaylist(this, MediaUtils.findPlaylistId(this, "Favorites"), song, getResources().getString(R.string.toast_add_fav))) {
                song.setSelected(true);
                if (queuePos != -1) player.getQueue().get(queuePos).setSelected(true);
                adapter.notifyItemChanged(songPosition);
            }
        }
        // The result carries FAV_CHANGE=true with code 147. It is set after any favorite tap while
        // bound, including one whose playlist call failed, and is delivered to the caller when
        // this activity finishes.
        Intent intent = new Intent();
        intent.putExtra("FAV_CHANGE", true);
        setResult(147, intent);
    }

    /**
     * A count of 0 finishes the mode, which runs onDestroyActionMode and clears the selection.
     * Otherwise the title shows the count, e.g. 3 followed by the items_selected string.
     */
    private void updateSelection(int songPos) {
        adapter.toggleSelection(songPos);
        int counts = adapter.getSelectedCount();
        if (counts == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(counts) + getResources().getString(R.string.items_selected));
            actionMode.invalidate();
        }
    }

    @Override
    public void onClick(View view) {
        if (player == null) return;
        // An empty queue stops the playback bar's buttons; the FAB fills the queue itself.
        if (player.getQueue().isEmpty() && view.getId() != R.id.artist_fab) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (view.getId()) {
            case R.id.imageButton_previous:
                player.playPrevious();
                break;
            case R.id.imageButton_play:
                // Pausing stops the MediaPlayer first and then tells the service. Resuming needs
                // audio focus: if requestFocus() fails, nothing starts and the icon stays
                // unchanged.
                if (player.getMediaPlayer().isPlaying()) {
                    player.getMediaPlayer().pause();
                    ((ImageButton) view).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    player.pause();
                } else {
                    if (!player.requestFocus()) return;
                    player.getMediaPlayer().start();
                    ((ImageButton) view).setImageResource(R.drawable.ic_pause_white_36dp);
                    player.play();
                }
                break;
            case R.id.imageButton_next:
                player.playNext();
                break;
            // R.id.include is the whole now-playing bar layout; tapping it opens the full play
            // screen.
            case R.id.include:
                startActivity(new Intent(this, PlayScreenActivity.class));
                break;
            case R.id.artist_fab:
                // An empty artist list leaves the queue untouched. Otherwise the queue becomes
                // this artist's songs and is shuffled and restarted only if it ended up non-empty.
                if (songs != null && songs.isEmpty()) return;
                player.setQueue(songs);
                if (!player.getQueue().isEmpty()) player.shuffleAndRestart();
                break;
        }
    }

    /**
     * Needs a bound service and returns otherwise. The seek bar value is in minutes, starts from
     * the "SLEEP_TIME" preference (default 0) and is passed to startSleepTimer.
     */
    private void showSleepTimerDialog() {
        if (player == null) return;
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);

        final SeekBar sleepTimeSeekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView sleepTimeLeft = (TextView) dialog.findViewById(R.id.time_left);
        final TextView sleepTimeMsg = (TextView) dialog.findViewById(R.id.time_title);
        final Button buttonStatus = (Button) dialog.findViewById(R.id.time_button_status);
        Button buttonCancel = (Button) dialog.findViewById(R.id.time_button_cancel);

        int time = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        sleepTimeLeft.setText(time + "");
        sleepTimeMsg.setText(getString(R.string.dialog_sleep_after) + time + getString(R.string.dialog_sleep_minute));
        sleepTimeSeekBar.setProgress(time);

        // A running timer locks the seek bar and label and turns the button into a disable button.
        // Both the timer object and the active flag must be set for the dialog to count the timer
        // as running.
        if (player.getCountDownTimer() != null && player.isTimerActive()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            sleepTimeSeekBar.setEnabled(false);
            sleepTimeMsg.setEnabled(false);
            buttonStatus.setText(getResources().getString(R.string.disable));
        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            sleepTimeMsg.setEnabled(true);
            sleepTimeSeekBar.setEnabled(true);
            buttonStatus.setText(getResources().getString(R.string.enable));
        }

        buttonCancel.setTextColor(Color.BLACK);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        buttonStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text is the dialog's only mode state: it is compared
                // case-insensitively with the enable string to decide whether this press starts or
                // stops the timer.
                if (buttonStatus.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())) {
                    player.startSleepTimer(sleepTimeSeekBar.getProgress());
                    sleepTimeSeekBar.setEnabled(false);
                    sleepTimeMsg.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    buttonStatus.setText(getResources().getString(R.string.disable));
                } else {
                    // The countdown is cancelled only while active, but the flag is cleared either
                    // way, so the service always ends up marked inactive.
                    if (player.isTimerActive()) player.getCountDownTimer().cancel();
                    player.setTimerActive(false);
                    sleepTimeMsg.setEnabled(true);
                    sleepTimeSeekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    buttonStatus.setText(getResources().getString(R.string.enable));
                }
                // Runs after both branches, so the next time the dialog opens it shows the last
                // chosen minutes.
                PreferenceManager.getDefaultSharedPreferences(ArtistActivity.this).edit().putInt("SLEEP_TIME", sleepTimeSeekBar.getProgress()).apply();
            }
        });
        sleepTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps both labels in step with the slider while it moves, e.g. dragging to 30
                // shows 30 in each.
                sleepTimeMsg.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                sleepTimeLeft.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialog.show();
    }

    @Override//AlbumAdapter.OnAlbumClickListener
    public void onItemClick(int position, String albumName, long albumId) {
        Intent albumIntent = new Intent(this, AlbumActivity.class);
        albumIntent.putExtra("ALBUM_NAME", albumName);
        albumIntent.putExtra("ALBUM_ID", albumId);
        albumIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(albumIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 92 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri treeUri = resultData.getData();
            android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri);
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            removeDeletedSongs();
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void removeDeletedSongs() {
        // getSelectedSongs is read before any removal, so selected positions still index the
        // adapter's list. Example: 5 selected and 3 deleted gives the not-deleted toast, and only
        // those 3 leave the list.
        ArrayList<Song> deletedSongs = MediaUtils.deleteSongs(this, getSelectedSongs());
        if (deletedSongs.size() != getSelectedSongs().size()) {
            Toast.makeText(this, getResources().getString(R.string.toast_song_not_delete), Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(deletedSongs);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, deletedSongs.size() + getResources().getString(R.string.toast_song_delete), Toast.LENGTH_SHORT).show();
            adapter.getSongs().removeAll(deletedSongs);
            adapter.notifyDataSetChanged();
        }
        // Finishing the mode clears the adapter's selection through onDestroyActionMode.
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Maps the adapter's selected positions to songs in the order getSelectedItems returns them;
     * every position must be valid in the adapter's current list.
     */
    public ArrayList<Song> getSelectedSongs() {
        List<Integer> items = adapter.getSelectedItems();
        ArrayList<Song> selectedSongs = new ArrayList<>();
        for (int i : items) {
            selectedSongs.add(adapter.getSongs().get(i));
        }
        return selectedSongs;
    }

    @Override//AlbumAdapter.OnAlbumClickListener nothing to do here
    public void onItemLongClick(int position) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Drives the multi-select toolbar: it builds the selection menu, runs actions on
     * getSelectedSongs(), and clears the selection when the mode ends.
     */
    private class ActionCallback implements ActionMode.Callback {
        private final String tag = ActionCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.selected_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed during prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.menu_mode_delete:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArtistActivity.this);
                    builder.setTitle(getResources().getString(R.string.dialog_title_delete));
                    builder.setMessage(getResources().getString(R.string.dialog_msg_delete));
                    builder.setCancelable(true);
                    builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // On API 21 and above, with no persisted URI permission yet, a hint
                            // dialog offers the tree picker, and the deletion waits for
                            // onActivityResult. Otherwise the songs are deleted at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getContentResolver().getPersistedUriPermissions().isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ArtistActivity.this);
                                View dialogView = LayoutInflater.from(ArtistActivity.this).inflate(R.layout.sd_dialog, null);
                                RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.dialog_recyclerView);
                                recyclerView.setLayoutManager(new GridLayoutManager(ArtistActivity.this, 2));
                                recyclerView.addItemDecoration(new GridSpacingDecoration(2, 10, true));
                                builder.setView(dialogView);
                                builder.setTitle(R.string.dialog_title_hint);
                                builder.setMessage(R.string.dialog_permission_msg);
                                builder.setPositiveButton(R.string.dialog_select_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, 92);
                                        dialogInterface.dismiss();
                                    }
                                });
                                builder.setNegativeButton(android.R.string.cancel, null);
                                Dialog dialog = builder.create();
                                // The four hint images appear in a two-column grid spaced 10 apart
                                // through SdCardAdapter.
                                int[] sdCardsImages = new int[]{R.drawable.sdcard1, R.drawable.sdcard2, R.drawable.sdcard3, R.drawable.sdcard4};
                                SdCardAdapter adapter = new SdCardAdapter(sdCardsImages);
                                recyclerView.setAdapter(adapter);
                                dialog.show();
                            } else {
                                removeDeletedSongs();
                            }
                            // The confirmation dialog closes in both branches, including while the
                            // hint dialog is showing.
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                    return true;
                case R.id.menu_mode_share_song:
                    MediaUtils.shareSongs(ArtistActivity.this, getSelectedSongs());
                    return true;
                case R.id.menu_mode_play_next:
                    if (player != null) player.addAllToPlayNext(getSelectedSongs());
                    return true;
                case R.id.action_set_as_ringtone:
                    // Only the first selected song becomes the ringtone, and only when the
                    // write-settings check passes.
                    if (MediaUtils.checkWriteSettingsPermission(ArtistActivity.this)) {
                        MediaUtils.setAsRingtone(ArtistActivity.this, getSelectedSongs().get(0));
                    }
                    return true;
                case R.id.menu_mode_add_to_playlist:
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(ArtistActivity.this, R.style.PopupMenu);
                    // The popup is anchored to the toolbar's search item view.
                    PopupMenu menu = new PopupMenu(wrapper, findViewById(R.id.action_search));
                    final String[] playlistNames = MediaUtils.getPlaylistNames(ArtistActivity.this);
                    // Each item id equals its array index, so a clicked item's id indexes back
                    // into playlistNames.
                    for (int i = 0; i < playlistNames.length; i++) {
                        menu.getMenu().add(Menu.NONE, i, Menu.NONE, playlistNames[i]);
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The first entry, id 0, opens the create-playlist dialog instead of
                            // adding to playlistNames[0]; any other id adds the selection to the
                            // playlist of that name.
                            if (menuItem.getItemId() == 0) {
                                MediaUtils.showCreatePlaylistDialog(ArtistActivity.this, getSelectedSongs());
                            } else {
                                long playlistId = MediaUtils.findPlaylistId(ArtistActivity.this, playlistNames[menuItem.getItemId()]);
                                MediaUtils.addSongsToPlaylist(ArtistActivity.this, playlistId, getSelectedSongs(), getResources().getString(R.string.song_added_to_playlist) + "" + playlistNames[menuItem.getItemId()]);
                            }
                            return true;
                        }
                    });
                    menu.show();
                    return true;
                case R.id.menu_mode_add_to_queue:
                    // Queue additions are dropped when no service is bound.
                    if (player != null) player.addAllToQueue(getSelectedSongs());
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            adapter.clearSelection();
            ArtistActivity.this.actionMode = null;
        }
    }
}
