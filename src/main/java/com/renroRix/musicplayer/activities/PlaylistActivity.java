/*
 * Lists the device's playlists and lets the user create, play, rename and delete them, while a
 * bottom now-playing bar mirrors and controls the bound AudioPlayService. The service is bound in
 * onResume and unbound in onPause, and the local update receiver is registered and unregistered in
 * the same pair, so audioService is null while the activity is paused and the handlers that use it
 * check for null first. The service connection and the update broadcasts both lead into
 * updateNowPlaying, which reads the song at the service's current queue position. Playlist edits
 * go through MediaUtils, after which the list is rebuilt from a fresh query or a row is removed,
 * and result code 147 with FAV_CHANGE set to true tells the calling activity to reload.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.PlaylistAdapter2;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.model.Playlist;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the click listener for the now-playing bar, its three buttons and the create-playlist
 * button, telling them apart by view id, and as the long-click listener for playlist rows.
 */
public class PlaylistActivity extends AppCompatActivity implements View.OnClickListener, PlaylistAdapter2.OnPlaylistLongClickListener {
    private AudioPlayService audioService;
    /**
     * Handles two local actions: the general update refreshes the whole now-playing bar, while the
     * play-button update only swaps the icon from the isPlaying extra, which defaults to false and
     * so shows the play icon when the extra is missing.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                updateNowPlaying();
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                if (isPlaying) {
                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                }

            }

        }
    };

    private PlaylistAdapter2 adapter;
    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView artistView;
    private ImageView albumArtView;
    private ImageButton playButton;

    /**
     * Returns without touching the views when the service is not bound or the queue is empty, so
     * the bar keeps whatever it showed before. It always sets the pause icon; onServiceConnected
     * corrects the icon right afterwards from the player's real state.
     */
    private void updateNowPlaying() {
        if (audioService == null || audioService.getQueue().isEmpty())
            return;
        playButton.setImageResource(R.drawable.ic_pause_white_36dp);
        titleView.setText(audioService.getQueue().get(audioService.getSongPosition()).getTitle());
        artistView.setText(audioService.getQueue().get(audioService.getSongPosition()).getArtist());
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri,
                audioService.getQueue().get(audioService.getSongPosition()).getAlbumId());
        String path = audioService.getQueue().get(audioService.getSongPosition()).getPath();
        // isDestroyed exists only from API 17, so older devices skip loading art here. The
        // signature is the audio file's last-modified time, so Glide reloads the art when the file
        // changes. Songs with no path all share the "blank" key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed())
            GlideHelper.with(this)
                    .load(albumArtUri)
                    .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                    .signature(new ObjectKey((path != null ?
                            String.valueOf(new File(path).lastModified()) : "blank")))
                    .placeholder(R.drawable.ic_audiotrack_white_48dp)
                    .error(R.drawable.ic_audiotrack_white_48dp)
                    .into(albumArtView);


    }


    /**
     * Public so the bind and unbind calls in this activity can share one connection object. The
     * binder cast to LocalBinder works only when the service runs in this process.
     */
    public ServiceConnection serviceConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service) {

            AudioPlayService.LocalBinder binder
                    = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
            updateNowPlaying();
            // Runs after updateNowPlaying so the icon reflects whether the player is actually
            // playing, not the pause icon set there.
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }

        }

        // Leaves audioService as it is; the field is cleared only in onPause.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };


    /**
     * Must run after setContentView, since every view is looked up in the playlist_screen layout.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.textView4);
        artistView = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.imageButton_previous);
        prevButton.setOnClickListener(this);
        RelativeLayout playScreenBar = (RelativeLayout) findViewById(R.id.include);
        playScreenBar.setOnClickListener(this);

        Button createPlaylistButton = (Button) findViewById(R.id.create_playlist_button);
        createPlaylistButton.setOnClickListener(this);

        // Theme index 0 is used when no theme was saved; the now-playing bar takes that theme's
        // tool color.
        int themeIndex = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this).getInt("theme_index", 0);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_screen);

        // Also writes the static MainActivity.themeIndex, which other screens share, before the
        // window theme is applied.
        MainActivity.themeIndex = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this).getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);

        initViews();

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.playlists));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Playlists are queried once here; later creates and renames replace the adapter with a
        // fresh query instead of updating this list.
        final ArrayList<Playlist> playlists = MediaUtils.queryPlaylists(this);
        adapter = new PlaylistAdapter2(PlaylistActivity.this, playlists, this);
        recyclerView.setAdapter(adapter);

    }


    @Override
    protected void onResume() {
        // Binding is asynchronous, so audioService stays null until onServiceConnected runs, and
        // clicks in that gap are ignored by onClick.
        if (audioService == null) { // re-bind the service released in onPause
            bindAudioService();
        }

        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.activity_update_broadcast");
        intentFilter.addAction("com.scn.activity_update_play_button_broadcast");
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach the receiver.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);

        // The playlist opened from the list gets its song count refreshed when the activity comes back.
        if (adapter != null && adapter.getSelectedPosition() != -1)
            adapter.refreshSelectedPlaylist();
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running.
     */
    private void bindAudioService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        // Clearing the field after unbinding is what makes onResume bind again on the next return
        // to this screen.
        if (audioService != null) {
            unbindService(serviceConnection);
            audioService = null;
        }
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key. Each handled item returns true so the
        // event stops here; anything else goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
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
     * Nothing works until the service is bound. The now-playing bar also needs a song in the
     * queue; the create-playlist button does not.
     */
    @Override
    public void onClick(View v) {
        if (audioService == null)
            return;

        // With an empty queue, pressing play, next, previous or the bar shows a toast, while the
        // create-playlist button still falls through to the switch.
        if (audioService.getQueue().isEmpty() && v.getId() != R.id.create_playlist_button) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_play:
                // Playback starts only if the service gets audio focus; if focus is refused,
                // nothing changes and the play icon stays. The player is started or paused
                // directly before the service's own play or pause is called.
                if (!audioService.getMediaPlayer().isPlaying()) {
                    if (!audioService.requestFocus()) // request focus before starting to play
                        return;
                     audioService.getMediaPlayer().start();
                    ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                    audioService.play();
                } else {
                    audioService.getMediaPlayer().pause();
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    audioService.pause();
                }
                break;
            case R.id.imageButton_next:
                audioService.playNext();
                break;
            case R.id.imageButton_previous:
                audioService.playPrevious();
                break;
            // Tapping anywhere on the now-playing bar opens the full play screen.
            case R.id.include: {
                Intent i = new Intent(this, PlayScreenActivity.class);
                startActivity(i);
            }
            break;
            case R.id.create_playlist_button: {
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.SleepTimerDialogTheme);
                builder.setTitle(getString(R.string.dialog_title_create_playlist));
                builder.setMessage(getString(R.string.dialog_msg_playlist));
                builder.setCancelable(true);

                // Inflated with a null parent because the dialog supplies its own container
                // through setView.
                View content = getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                builder.setView(content);

                final EditText editText = (EditText) content.findViewById(R.id.editText);
                editText.setText(getString(R.string.et_new_playlist));
                editText.setHint(getString(R.string.et_playlist_hint));
                editText.requestFocus();

                final InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open for the pre-filled name; both dialog buttons hide it
                // again through the same input manager.
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        String playlistName = editText.getText().toString();
                        MediaUtils.createPlaylist(PlaylistActivity.this, playlistName);

                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                        // The adapter is rebuilt from a fresh query so the new playlist appears.
                        // The field is replaced, so later long clicks and onResume refreshes use
                        // the new adapter.
                        adapter = new PlaylistAdapter2(PlaylistActivity.this, MediaUtils.queryPlaylists(PlaylistActivity.this), PlaylistActivity.this);
                        recyclerView.setAdapter(adapter);
                        Intent i = new Intent();
                        i.putExtra("FAV_CHANGE", true);
                        // Result code 147 with FAV_CHANGE tells the activity that opened this
                        // screen that the playlists changed.
                        setResult(147, i);
                        d.dismiss();
                    }

                });

                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        d.dismiss();
                    }
                });

                builder.show();
            }
            break;


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Reuses the app's main menu but removes the settings item on this screen.
        menu.removeItem(R.id.action_setting);

        return true;
    }

    /**
     * The seek bar value is the sleep time, saved under SLEEP_TIME. If 30 is stored, both labels
     * and the bar start at 30, and a missing preference starts at 0.
     */
    private void showSleepTimerDialog() {
        if (audioService == null) return;
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);

        int time = PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this).getInt("SLEEP_TIME", 0);
        timeLeftText.setText(time + "");
        timeTitleText.setText(getString(R.string.dialog_sleep_after) + time + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(time);


        // While a timer is running, the bar and its label are locked and the button offers to
        // disable the timer; otherwise they are editable and the button offers to enable it.
        if (audioService.getCountDownTimer() != null && audioService.isTimerActive()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitleText.setEnabled(true);
            seekBar.setEnabled(true);
            statusButton.setText(getResources().getString(R.string.enable));
        }

        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by comparing the button's current label, ignoring case,
                // with the enable string, so the label itself holds the on or off state of the
                // dialog.
                if (statusButton.getText().toString().toLowerCase().
                        equals(getResources().getString(R.string.enable).toLowerCase())) {
                    // The timer starts from the bar's current value, and the controls lock the
                    // same way as when the dialog opens with an active timer.
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitleText.setEnabled(false);

                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));
                } else {
                    // The countdown is cancelled only if the service reports it active, so
                    // pressing disable after the timer has ended just resets the dialog.
                    if (audioService.isTimerActive()) {
                        audioService.getCountDownTimer().cancel();
                        audioService.setTimerActive(false);
                    }
                    timeTitleText.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                // Saved in both branches, so the dialog reopens at the last chosen value whether
                // the timer was started or stopped.
                PreferenceManager.getDefaultSharedPreferences(PlaylistActivity.this)
                        .edit().putInt("SLEEP_TIME", seekBar.getProgress()).apply();
            }
        });

        // Updates both labels live while the bar moves; the timer itself only changes when the
        // status button is pressed.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTitleText.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeftText.setText(progress + "");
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

    /**
     * Item index 0 plays the playlist, 1 opens a rename dialog and 2 deletes it; any other index
     * does nothing.
     */
    @Override
    public void onPlaylistLongClick(final String title, final long id, final int position) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(R.array.context_menu_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                ArrayList<Song> songs = MediaUtils.queryPlaylistSongs(PlaylistActivity.this, id);
                                // An empty playlist only shows a toast and leaves the current
                                // queue and playback untouched.
                                if (songs.isEmpty()) {
                                    Toast.makeText(PlaylistActivity.this, getString(R.string.no_songs), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (audioService == null) return;
                                // The queue is replaced first, then saved progress and the player
                                // are reset, so playSongAt(0) starts the first song from the
                                // beginning.
                                audioService.setQueue(songs);
                                audioService.resetProgress();
                                audioService.getMediaPlayer().reset();
                                audioService.playSongAt(0);
                                break;
                            case 1:
                                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PlaylistActivity.this, R.style.SleepTimerDialogTheme);
                                builder.setTitle(getString(R.string.dialog_rename_playlist));
                                builder.setMessage(" ");
                                builder.setCancelable(true);

                                View content = getLayoutInflater().inflate(R.layout.playlist_dialog, null);
                                builder.setView(content);

                                final EditText nameEdit = (EditText) content.findViewById(R.id.editText);
                                nameEdit.setText(title);
                                nameEdit.requestFocus();

                                builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        String name = nameEdit.getText().toString();
                                        // After renaming, the list is rebuilt from a fresh query
                                        // so the new name shows.
                                        MediaUtils.renamePlaylist(PlaylistActivity.this, name, id);

                                        adapter = new PlaylistAdapter2(PlaylistActivity.this, MediaUtils.queryPlaylists(PlaylistActivity.this), PlaylistActivity.this);
                                        recyclerView.setAdapter(adapter);
                                    }

                                });

                                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        d.dismiss();
                                    }
                                });

                                builder.show();
                                break;
                            case 2:
                                MediaUtils.deletePlaylist(PlaylistActivity.this, id);
                                // The row is removed by its adapter position instead of querying
                                // the playlists again.
                                adapter.removeItem(position);

                                Intent i = new Intent();
                                i.putExtra("FAV_CHANGE", true);
                                setResult(147, i);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Only calls the superclass; unbinding and receiver cleanup already happen in onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
