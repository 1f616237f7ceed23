/*
 * Shows the songs of the "Favorites" playlist in a swipe- and drag-enabled list, under a mini
 * playback bar that controls a bound AudioPlayService. onCreate finds the playlist id, loads its
 * songs and attaches a PlaylistAdapter and ItemTouchHelper to the RecyclerView. onResume binds the
 * service and registers a local broadcast receiver; onPause unbinds and unregisters, so
 * playService is non-null only between connection and pause. Clicks, the long-press menu and the
 * sleep timer dialog act through playService, while broadcasts from the service refresh the title,
 * artist, artwork or play button icon.
 */
package com.renroRix.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.FavoriteSongAdapter;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.PlaylistAdapter;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.itemtouch.DragStarter;
import com.renroRix.musicplayer.itemtouch.SwipeDragCallback;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives view clicks, drag-start requests from list rows and the song callbacks of
 * FavoriteSongAdapter.SongActionListener.
 */
public class FavoriteActivity extends AppCompatActivity implements View.OnClickListener, DragStarter, FavoriteSongAdapter.SongActionListener {

    /**
     * Set in onServiceConnected and cleared in onPause; the click handlers and the sleep timer
     * dialog return early while it is null.
     */
    private AudioPlayService playService;
    private PlaylistAdapter adapter;
    /**
     * Holds -1 when no Favorites playlist is found, and then songs, adapter and touchHelper stay
     * null.
     */
    private long playlistId;
    /**
     * Every song loaded here is marked selected, and this list is what the FAB queues.
     */
    private ArrayList<Song> songs;
    /**
     * Created only together with the adapter, when the playlist exists.
     */
    private android.support.v7.widget.helper.ItemTouchHelper touchHelper;

    /**
     * The views of the mini playback bar, filled in by updatePlayerUi and the broadcast receiver.
     */
    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;

    // init UI elements
    private void initViews() {
        //  correct artist and title
        titleView = (TextView) findViewById(R.id.textView4);
        // These lookups need the layout already inflated, so initViews runs only after
        // setContentView.
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);

        // create listeners for UI elements
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.include);
        // Tapping anywhere on the mini bar opens the full play screen, through the R.id.include
        // case in onClick.
        layout.setOnClickListener(this);

        // setup play/pause button
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.imageButton_next);
        next.setOnClickListener(this);

        ImageButton previous = (ImageButton) findViewById(R.id.imageButton_previous);
        previous.setOnClickListener(this);

        // The stored theme index falls back to 0 when the preference was never saved.
        int theme_index = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fav_fab);
        // The FAB tint takes the accent colour for the current theme, while the bar below uses
        // that theme's toolbar colour.
        fab.setBackgroundTintList(ContextCompat.getColorStateList(this, ThemeUtils.getAccentThemeRes(this,theme_index)));
        fab.setOnClickListener(this);

        layout.setBackgroundResource(ThemeUtils.getToolColorRes(this, theme_index));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because both initViews and the toolbar setup look up
        // views in it.
        setContentView(R.layout.fav_screen);

        //update theme
        int theme_index = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        Log.d("FavoriteActivity", "onCreate: themeIndex "+theme_index);
        // The index read from preferences is also copied into the static MainActivity.themeIndex
        // field.
        MainActivity.themeIndex = theme_index;
        ThemeUtils.applyWindowTheme(this, theme_index);

        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // getSupportActionBar returns this toolbar only because setSupportActionBar ran just
        // before.
        getSupportActionBar().setTitle("Favorites");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.fav_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // get songs from db with Favorites id
        playlistId = MediaUtils.getPlaylistIdOrFavorites(this, "Favorites");
        if(playlistId != -1){
            songs = MediaUtils.queryPlaylistSongs(this, playlistId);
            // Every song in this playlist is a favorite, so each one starts with its selected flag
            // set.
            for(Song s : songs) s.setSelected(true);
            adapter = new PlaylistAdapter(this, songs, playlistId);
            recyclerView.setAdapter(adapter);

            SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter, false);
            touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(swipeDragCallback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    protected void onResume() {
        // Binding is asynchronous: playService stays null until onServiceConnected runs, and the
        // first UI refresh happens there.
        if(playService == null) bindPlayService();

        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // Registered on every resume and unregistered in onPause, so broadcasts arrive only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver,intentFilter);
    }

    @Override
    protected void onPause() {
        if (playService != null) {
            unbindService(serviceConnection);
            // Clearing the reference makes the click handlers and the sleep timer dialog return
            // early until the next bind completes.
            playService = null; // Dealloc the playService
        }

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        //removing settings item from menu
        menu.removeItem(R.id.action_setting);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply finishes this screen.
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        if(item.getItemId() == R.id.action_share){
            startActivity(MediaUtils.createShareAppIntent());
            return true;
        }
        if(item.getItemId() == R.id.action_feedback){
            MediaUtils.showFeedbackDialog(this);
            return true;
        }
        if(item.getItemId() == R.id.action_equalizer){
            startActivity(new Intent(this, EqualizerActivity.class));
            return true;
        }
        if(item.getItemId() == R.id.action_sleep_timer){
            showSleepTimerDialog();
            return true;
        }
        if(item.getItemId() == R.id.action_search){
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // bind to media playService
    private void bindPlayService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // handle events onClick when current screen is active
    public void onClick(View view) {
        // Clicks that arrive before the service connects are ignored.
        if (playService == null) return;

        // nothing for the playback bar to control while the queue is empty; the FAB fills it
        if (playService.getQueue().isEmpty() && view.getId() != R.id.fav_fab) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (view.getId()) {
            case R.id.imageButton_play:
                // The toggle is chosen by the player's real state, not by the icon, and both the
                // MediaPlayer and the service are told of the change.
                if (playService.getMediaPlayer().isPlaying()) {
                    playService.getMediaPlayer().pause();
                    ((ImageButton) view).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    playService.pause();

                } else {
                    // If audio focus is refused, the player does not start and the icon stays as
                    // it was.
                    if (!playService.requestFocus()) { // ask for focus when play button pressed
                        return;
                    }

                    playService.getMediaPlayer().start();
                    ((ImageButton) view).setImageResource(R.drawable.ic_pause_white_36dp);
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
                // FLAG_ACTIVITY_FORWARD_RESULT passes any result the play screen sets back to this
                // activity's own caller.
                startActivity(new Intent(this, PlayScreenActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                break;
            case R.id.fav_fab:
                // songs is null when the Favorites playlist was not found in onCreate.
                if (songs == null) return;
                if(songs.isEmpty()){
                    Toast.makeText(this, getResources().getString(R.string.no_songs),Toast.LENGTH_SHORT).show();
                    return;
                }
                // queue the favorite songs and start playing
                playService.setQueue(songs);
                // Shuffling and restarting only happen if setQueue left the service with a
                // non-empty queue.
                if(!playService.getQueue().isEmpty()) playService.shuffleAndRestart();
                break;
        }
    }


    private void updatePlayerUi() {
        // Needs a bound service and at least one queued song, since the song is read at the
        // service's current position.
        if (playService == null || playService.getQueue().isEmpty()) return;

        // The pause icon is set here unconditionally; onServiceConnected corrects it right after
        // its own call from the player's real state.
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        // The queue index comes from getSongPosition, which onServiceConnected resets to 0 when it
        // is out of range.
        titleView.setText(playService.getQueue().get(playService.getSongPosition()).getTitle());
        artistView.setText(playService.getQueue().get(playService.getSongPosition()).getArtist());

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        long albumId = playService.getQueue().get(playService.getSongPosition()).getAlbumId();
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);

        // the file's modification time keys the cached artwork
        String songPath = playService.getQueue().get(playService.getSongPosition()).getPath();
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so artwork is skipped on
        // older devices and never loaded into a destroyed activity.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || isDestroyed()) return;
        // The cache signature is the song file's lastModified value, or "blank" when the path is
        // null, so edited files get fresh artwork instead of a stale cached image.
        GlideHelper.with(this)
                .load(albumArtUri)
                .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songPath != null ? new File(songPath).lastModified() : "blank")))
                .placeholder(R.drawable.ic_audiotrack_white_48dp)
                .error(R.drawable.ic_audiotrack_white_48dp)
                .into(albumArtView);
    }

    @Override
    public void onSongClick(ArrayList<Song> songs, int clickPosition) {
        // Taps before the service connects are dropped.
        if (playService == null) return;
        // queue the clicked list and start play service
        playService.setQueue(songs);
        // The queue is replaced by the tapped list and progress is reset before the player is
        // reset, so playSongAt starts the chosen index from the beginning.
        playService.resetProgress();

        // reset MediaPlayer, play new song
        playService.getMediaPlayer().reset();
        playService.playSongAt(clickPosition);
    }

    @Override
    public void onFavoriteClick(Song song, int clickPosition) {

    }

    @Override
    public void onSongLongClick(final Song song, final int clickPosition) {
        // The item indices 0 to 4 of R.array.context_menu_fav map, in order, to play next, add to
        // queue, remove from favorites, share and delete.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(song.getTitle())
                .setItems(R.array.context_menu_fav, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                // Unlike the other handlers, this menu does not check playService
                                // for null before using it.
                                playService.addToPlayNext(song); // add song to playNext List
                                break;
                            case 1:
                                playService.addToQueue(song); // add song to Queue
                                break;
                            case 2:
                                // clear the favorite flag of the queued copy
                                int index = playService.getQueue().indexOf(song);
                                // A song that is not in the queue gives -1 and leaves the queue
                                // untouched; otherwise the queued copy loses its favorite flag, so
                                // the play screen agrees with the playlist.
                                if (index != -1) playService.getQueue().get(index).setSelected(false);

                                // remove song from current playlist
                                MediaUtils.removeSongFromPlaylist(
                                        FavoriteActivity.this,
                                        playlistId,
                                        song,
                                        getResources().getString(R.string.toast_remove_fav),
                                        true
                                );
                                // The row is removed at the position captured when the long press
                                // started.
                                adapter.removeItem(clickPosition);

                                Intent resultData = new Intent();
                                resultData.putExtra("FAV_CHANGE", true);
                                // Result code 147 with FAV_CHANGE set tells the calling screen
                                // that the favorites changed.
                                setResult(147, resultData);
                                break;
                            case 3:
                                // create share intent and put song to intent Stream
                                Intent intent = MediaUtils.createShareSongIntent(FavoriteActivity.this ,song);
                                // Start chooser for share file
                                startActivity(
                                        Intent.createChooser(intent, getResources().getString(R.string.share_sound_file))
                                );
                                break;
                            case 4:
                                // The song is deleted only when the write-settings permission
                                // check passes; otherwise nothing happens here.
                                if (MediaUtils.checkWriteSettingsPermission(FavoriteActivity.this)) // ask permission to delete song, then delete
                                    MediaUtils.deleteSong(FavoriteActivity.this, song);

                                break;
                        }
                    }
                })
                .show();
    }

    // create sleep timer dialog
    private void showSleepTimerDialog() {
        // The dialog reads and changes the service's timer state, so it is not shown before the
        // service connects.
        if (playService == null) return;
        // create dialog
        final AppCompatDialog sleepTimerDialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        sleepTimerDialog.setContentView(R.layout.sleep_time_dialog);

        // get views
        final SeekBar seekBar = (SeekBar) sleepTimerDialog.findViewById(R.id.time_seekBar);
        final TextView timeLeft = (TextView) sleepTimerDialog.findViewById(R.id.time_left);
        final TextView timeTitle = (TextView) sleepTimerDialog.findViewById(R.id.time_title);
        final Button timerButton = (Button) sleepTimerDialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) sleepTimerDialog.findViewById(R.id.time_button_cancel);

        // set time to UI, get saved time
        int timeSelected = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeft.setText(""+timeSelected);
        timeTitle.setText(getString(R.string.dialog_sleep_after)+timeSelected+getString(R.string.dialog_sleep_minute));

        // Restoring the seek bar position makes the dialog reopen at the previously saved value.
        seekBar.setProgress(timeSelected);

        // change button text and state depending form playService sleepTimer
        if(playService.getCountDownTimer() != null && playService.isTimerActive()){
            sleepTimerDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitle.setEnabled(false);
            timerButton.setText(getResources().getString(R.string.disable));
        }else{
            sleepTimerDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitle.setEnabled(true);
            seekBar.setEnabled(true);
            timerButton.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() { // cancel button click
            @Override
            public void onClick(View v) {
                sleepTimerDialog.dismiss();
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() { // timer start/cancel button click
            @Override
            public void onClick(View v) {

                // check button text
                if(timerButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable).toLowerCase())){
                    // start timer and update UI
                    playService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitle.setEnabled(false);
                    sleepTimerDialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    timerButton.setText(getResources().getString(R.string.disable));

                }else{
                    // if playService timer active, cancel timer
                    if(playService.isTimerActive()) playService.getCountDownTimer().cancel();
                    // Clearing the flag here is what makes the dialog show the enable state the
                    // next time it opens.
                    playService.setTimerActive(false);

                    // change UI
                    timeTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    sleepTimerDialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    timerButton.setText(getResources().getString(R.string.enable));
                }

                // update SharedPreferences
                PreferenceManager.getDefaultSharedPreferences(FavoriteActivity.this).edit()
                        .putInt("SLEEP_TIME", seekBar.getProgress())
                        .apply();
            }
        });


        // update timer time
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // update text when seekBar progress changed
                timeTitle.setText(getString(R.string.dialog_sleep_after)+progress+getString(R.string.dialog_sleep_minute));
                timeLeft.setText(""+progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sleepTimerDialog.show();
    }

    //receiver for updating UI from its service
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles the two actions registered in onResume: a full refresh of the bar, or only
            // the play button icon.
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updatePlayerUi();
            }else if("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())){
                // A missing isPlaying extra counts as false, so the play icon is shown.
                if(intent.getBooleanExtra("isPlaying", false)){
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                }else{
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }
            }
        }
    };

    // ServiceConnection for bounding with service "playService"
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the service instance
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            // The cast holds only because the service runs in this process and returns its
            // LocalBinder.
            playService = binder.getService();

            // fall back to the first song when the stored position is out of range
            try{
                // get throws when the stored position is at or beyond the queue size, including an
                // empty queue, and the position then falls back to 0.
                playService.getQueue().get(playService.getSongPosition());
            }catch (IndexOutOfBoundsException e){
                playService.setSongPosition(0);
            }

            // Runs only after the position is known to be valid or reset, then the icon below
            // replaces the pause icon that updatePlayerUi always sets.
            updatePlayerUi();

            // check is Play service current is playing, than update Button image
            if(playService.getMediaPlayer().isPlaying()){
                // The icon reflects whether the MediaPlayer is actually playing when the
                // connection is made.
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            }else{
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Rows request a drag through DragStarter, and the request is passed on to the
        // ItemTouchHelper created in onCreate.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onDestroy() {
        // Nothing else is released here, because the service and the receiver are already cleaned
        // up in onPause.
        super.onDestroy();
    }

}
