/*
 * Shows a file-browser fragment under a toolbar, plus a now-playing bar that controls a bound
 * AudioPlayService. The activity binds the service in onResume and unbinds it in onPause, clearing
 * the reference. For that reason every service action first checks for null and does nothing while
 * unbound. Local broadcasts, registered and unregistered in the same two callbacks, refresh the
 * bar and its play button. Callbacks of FileAdapter.FileListener turn file taps and item-menu
 * choices into queue, playlist, share or ringtone actions. Back and up navigation follow
 * FileFragment's static currentPath, which onDestroy resets to the external storage root.
 */
package com.renroRix.musicplayer.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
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
import com.renroRix.musicplayer.FileAdapter;
import com.renroRix.musicplayer.FileFragment;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;

public class FileActivity extends AppCompatActivity implements View.OnClickListener, FileAdapter.FileListener {

    private static final String TAG = "FileActivity";

    /**
     * Null from onPause until onServiceConnected runs again, so every caller must check it before
     * use.
     */
    private AudioPlayService audioService;
    private TextView titleText, artistText;
    private ImageButton playButton;
    private ImageView albumArtView;

    /**
     * Kept so the up action, back handling and onFolderClick can call goUp and openItem on the
     * same fragment that was added in onCreate.
     */
    FileFragment fileBrowserFragment;

    /**
     * Handles two actions: the first rebuilds the whole bar through updateNowPlaying, and the
     * second only swaps the play/pause icon. When the isPlaying extra is absent it defaults to
     * false, which shows the play icon.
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
     * The binder is cast to AudioPlayService.LocalBinder, which only works for the in-process
     * service bound by bindPlayService. The icon is set after updateNowPlaying because that method
     * always shows pause when the queue is non-empty; this step corrects it from the player's real
     * state.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayService.LocalBinder binder = (AudioPlayService.LocalBinder) service;
            audioService = binder.getService();
            updateNowPlaying();
            if (audioService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        }

        // Leaves audioService as it is; only onPause sets it back to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    /**
     * Must run after setContentView, since it looks views up in file_screen. The bar itself
     * (include) and the play, next and previous buttons all route to onClick. The bar background
     * comes from the saved theme_index, which defaults to 0.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.textView4);
        artistText = (TextView) findViewById(R.id.textView5);
        albumArtView = (ImageView) findViewById(R.id.imageView2);
        RelativeLayout includeLayout = (RelativeLayout) findViewById(R.id.include);
        includeLayout.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton_play);
        playButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.imageButton_next);
        nextButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.imageButton_previous);
        previousButton.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = preferences.getInt("theme_index", 0);
        findViewById(R.id.include).setBackgroundResource(ThemeUtils.getToolColorRes(this, themeIndex));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_screen);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme index is stored in MainActivity's static field before the window theme is
        // applied from it; missing preferences give index 0.
        MainActivity.themeIndex = preferences.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, MainActivity.themeIndex);

        initViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.file_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.file_browser));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fresh FileFragment is added into file_frame and its reference is kept in
        // fileBrowserFragment for later navigation calls.
        fileBrowserFragment = new FileFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.file_frame, fileBrowserFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        // Binding only when the reference is null; because onPause unbinds and nulls it, each
        // resume binds again and onServiceConnected refreshes the bar.
        if (audioService == null) {
            bindPlayService();
        }
        super.onResume();
        // Register the local broadcast receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scn.activity_update_broadcast");
        filter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unbinding happens only when a service reference exists, and the field is cleared right
        // after so later clicks and menu actions see the activity as unbound.
        if (audioService != null) {
            unbindService(serviceConnection);
            audioService = null;
        }
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            startActivity(MediaUtils.createShareAppIntent());
            return true;
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.showFeedbackDialog(this);
            return true;
        } else if (item.getItemId() == R.id.action_equalizer) {
            startActivity(new Intent(this, EqualizerActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_up) {
            // At the filesystem root "/" nothing happens, but true is still returned so the menu
            // event counts as handled.
            if (!FileFragment.currentPath.equals("/")) {
                fileBrowserFragment.goUp();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void bindPlayService() {
        Intent intent = new Intent(this, AudioPlayService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Plays the tapped file within the list it was shown in. The first song whose path equals the
     * tapped path is chosen. For example, with songs [a, b, c] and b tapped, the queue becomes all
     * three, the player is reset, and playSongAt(1) runs; if shuffle is on, the queue is
     * reshuffled using b's title. If no path matches, or the service is unbound, the queue is left
     * untouched.
     */
    @Override
    public void onFilesChosen(ArrayList<Song> songs, String path) {
        if (audioService == null) {
            return;
        }

        for (int i = 0; i < songs.size(); i++) {
            String songPath = songs.get(i).getPath();
            if (songPath.equals(path)) {
                audioService.setQueue(songs);
                audioService.getMediaPlayer().reset();
                audioService.playSongAt(i);

                if (audioService.isShuffled()) {
                    audioService.shuffleQueue(songs.get(i).getTitle());
                }
                break;
            }
        }
    }

    /**
     * The menu_mode_* and action_set_as_ringtone cases act on the single song found by matching
     * path inside songs. The overflow_* cases act on the whole list passed in. Only the queue
     * cases check both for a -1 index and for an unbound service.
     */
    @Override
    public void onItemMenuAction(final ArrayList<Song> songs, MenuItem menuItem,
                                 View anchorView, boolean isFolder, final String path, int position) {
        switch (menuItem.getItemId()) {
            case R.id.menu_mode_add_to_queue:
                int songIndex = MediaUtils.indexOfPath(songs, path);
                if (songIndex != -1 && audioService != null){
                    audioService.addToQueue(songs.get(songIndex));
                }
                break;
            case R.id.menu_mode_play_next:
                int songIndex2 = MediaUtils.indexOfPath(songs, path);
                if (songIndex2 != -1 && audioService != null){
                    audioService.addToPlayNext(songs.get(songIndex2));
                }
                break;
            case R.id.menu_mode_add_to_playlist: {
                // Popup item ids are the indexes into playlistNames, so a tapped id maps straight
                // back to its name. For example, with two names, tapping the second gives id 1 and
                // looks up playlistNames[1].
                ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu popup = new PopupMenu(wrapper, anchorView);
                final String[] playlistNames = MediaUtils.getPlaylistNames(this);
                for (int idx = 0; idx < playlistNames.length; idx++) {
                    popup.getMenu().add(Menu.NONE, idx, Menu.NONE, playlistNames[idx]);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Id 0 is handled as the create-playlist entry and opens the dialog seeded
                        // with this one song. Any other id adds the song to the existing playlist
                        // found by name, with a toast text built from song_added_to_playlist plus
                        // that name.
                        if (item.getItemId() == 0) {
                            MediaUtils.showCreatePlaylistDialog(FileActivity.this, singleSongList(songs.get(MediaUtils.indexOfPath(songs, path))));
                        } else {
                            long currentPlaylistId = MediaUtils.findPlaylistId(FileActivity.this, playlistNames[item.getItemId()]);
                            MediaUtils.addSongsToPlaylist(FileActivity.this, currentPlaylistId, singleSongList(songs.get(MediaUtils.indexOfPath(songs, path))),
                                    getResources().getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            }
            case R.id.menu_mode_share_song:
                // The song is wrapped into a one-element list because shareSongs takes a list.
                MediaUtils.shareSongs(this, singleSongList(songs.get(MediaUtils.indexOfPath(songs, path))));
                break;
            case R.id.overflow_add_to_queue:
                // The overflow queue actions pass the whole list and are skipped silently while
                // the service is unbound.
                if (audioService != null) audioService.addAllToQueue(songs);
                break;
            case R.id.overflow_play_next:
                if (audioService != null) audioService.addAllToPlayNext(songs);
                break;
            // Same popup scheme as the single-song case, with id 0 meaning create and other ids
            // mapping to playlistNames indexes, but here the full songs list is passed.
            case R.id.overflow_add_to_playlist: {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.PopupMenu);
                PopupMenu popup = new PopupMenu(wrapper, anchorView);
                final String[] playlistNames = MediaUtils.getPlaylistNames(this);
                for (int idx = 0; idx < playlistNames.length; idx++) {
                    popup.getMenu().add(Menu.NONE, idx, Menu.NONE, playlistNames[idx]);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == 0) {
                            MediaUtils.showCreatePlaylistDialog(FileActivity.this, songs);
                        } else {
                            long currentPlaylistId = MediaUtils.findPlaylistId(FileActivity.this, playlistNames[item.getItemId()]);
                            MediaUtils.addSongsToPlaylist(FileActivity.this, currentPlaylistId, songs,
                                            getResources().getString(R.string.song_added_to_playlist) + playlistNames[item.getItemId()]);
                        }
                        return true;
                    }
                });
                popup.show();
                break;
            }
            case R.id.action_set_as_ringtone:
                // The ringtone is set only when checkWriteSettingsPermission returns true;
                // otherwise this branch does nothing further itself.
                if (MediaUtils.checkWriteSettingsPermission(this)) {
                    MediaUtils.setAsRingtone(this, songs.get(MediaUtils.indexOfPath(songs, path)));
                }
                break;
        }
    }

    /**
     * Builds a new one-element list, because the MediaUtils playlist and share helpers used above
     * take a list of songs.
     */
    private ArrayList<Song> singleSongList(Song song) {
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(song);
        return songs;
    }

    /**
     * Back closes the activity only at the external storage root or at "/". Anywhere else it moves
     * one folder up. For example, from a Music folder under the storage root, the first back press
     * returns to the root and the second closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (FileFragment.currentPath.equals(Environment.getExternalStorageDirectory().toString())) {
            super.onBackPressed();
        } else if (FileFragment.currentPath.equals("/")) {
            super.onBackPressed();
        } else {
            fileBrowserFragment.goUp();
        }
    }

    @Override
    public void onClick(View v) {

        // Clicks on the bar and its buttons are ignored until the service is connected.
        if (audioService == null) {
            return;
        }

        // With an empty queue, all four click targets only show a toast. This includes the bar
        // itself, so the player screen is never opened from here with nothing queued.
        if (audioService.getQueue().isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
            case R.id.imageButton_play:
                // Pausing stops the MediaPlayer and also tells the service through pause(). The
                // icon is switched here directly rather than waiting for the play-button
                // broadcast.
                if (audioService.getMediaPlayer().isPlaying()) {
                    audioService.getMediaPlayer().pause();
                    ((ImageButton) v).setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    audioService.pause();
                } else {
                    // Playback resumes only if requestFocus returns true; when it fails, the
                    // player, icon and service state all stay unchanged.
                    if (audioService.requestFocus()) {
                        audioService.getMediaPlayer().start();
                        ((ImageButton) v).setImageResource(R.drawable.ic_pause_white_36dp);
                        audioService.play();
                    }
                }
                break;
            case R.id.imageButton_next:
                audioService.playNext();
                break;
            case R.id.imageButton_previous:
                audioService.playPrevious();
                break;
            case R.id.include:
                // Opens PlayScreenActivity with FLAG_ACTIVITY_FORWARD_RESULT set on the intent.
                Intent playerActivityIntent = new Intent(this, PlayScreenActivity.class);
                playerActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(playerActivityIntent);
                break;
        }
    }

    /**
     * Does nothing when unbound or when the queue is empty, so the bar keeps its previous
     * contents. Otherwise it reads the song at getSongPosition for title, artist and art, and
     * always shows the pause icon.
     */
    private void updateNowPlaying() {
        if (audioService != null && !audioService.getQueue().isEmpty()) {
            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
            titleText.setText(audioService.getQueue().get(audioService.getSongPosition()).getTitle());
            artistText.setText(audioService.getQueue().get(audioService.getSongPosition()).getArtist());

            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioService.getQueue().get(audioService.getSongPosition()).getAlbumId());
            String songPath = audioService.getQueue().get(audioService.getSongPosition()).getPath();

            // Art is loaded only on API 17 and above, where isDestroyed exists, and only while the
            // activity is alive. On older versions the previous image stays. A null song path
            // gives the fixed signature "blank" instead of a modification time.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && !isDestroyed()) {
                // The file's modification time is used as cache signature so changed art is reloaded.
                GlideHelper.with(this)
                        .load(uri)
                        .apply(com.bumptech.glide.request.RequestOptions.centerCropTransform())
                        .signature(new com.bumptech.glide.signature.ObjectKey(String.valueOf(songPath != null ? new File(songPath).lastModified() : "blank")))
                        .placeholder(R.drawable.ic_audiotrack_white_48dp)
                        .error(R.drawable.ic_audiotrack_white_48dp)
                        .into(albumArtView);
            }
        }
    }


    /**
     * Requires a bound service and returns at once otherwise. The seek bar value is shown between
     * the dialog_sleep_after and dialog_sleep_minute strings and saved under SLEEP_TIME, which
     * defaults to 0. The timer counts as running only when the service has a countdown timer and
     * reports it active. In that state the seek bar and title are disabled and the button offers
     * to disable.
     */
    private void showSleepTimerDialog() {
        if (audioService == null) return;
        final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeft = (TextView) dialog.findViewById(R.id.time_left);
        final TextView timeTitle = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        int sleepTime = PreferenceManager.getDefaultSharedPreferences(this).getInt("SLEEP_TIME", 0);
        timeLeft.setText(sleepTime + "");
        timeTitle.setText(getString(R.string.dialog_sleep_after) + sleepTime + getString(R.string.dialog_sleep_minute));
        seekBar.setProgress(sleepTime);
        if (audioService.getCountDownTimer() != null && audioService.isTimerActive()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            seekBar.setEnabled(false);
            timeTitle.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            timeTitle.setEnabled(true);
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

        // The button's own label holds the toggle state: a case-insensitive match with the enable
        // string starts the timer, and anything else stops it. For example, choosing 30 and
        // pressing enable calls startSleepTimer(30) and relabels the button to disable. Either
        // way, the current seek position is saved afterwards.
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (statusButton.getText().toString().toLowerCase().equals(
                        getResources().getString(R.string.enable).toLowerCase())) {
                    audioService.startSleepTimer(seekBar.getProgress());
                    seekBar.setEnabled(false);
                    timeTitle.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
                    statusButton.setText(getResources().getString(R.string.disable));

                } else {
                    // The countdown is cancelled only when the service reports it active;
                    // otherwise pressing disable just resets the dialog controls.
                    if (audioService.isTimerActive()) {
                        audioService.getCountDownTimer().cancel();
                        audioService.setTimerActive(false);
                    }
                    timeTitle.setEnabled(true);
                    seekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                PreferenceManager.getDefaultSharedPreferences(FileActivity.this)
                        .edit()
                        .putInt("SLEEP_TIME", seekBar.getProgress())
                        .apply();
            }
        });

        // Keeps the title and the number label in step with the bar during every change, whether
        // made by the user or in code.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                timeTitle.setText(getString(R.string.dialog_sleep_after) + progress + getString(R.string.dialog_sleep_minute));
                timeLeft.setText(progress + "");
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
     * currentPath is static and outlives this activity, so resetting it here makes the next file
     * browser start at the external storage root.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        FileFragment.currentPath = Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Passes the tapped position to the fragment, which opens that entry.
     */
    @Override
    public void onFolderClick(int position) {
        fileBrowserFragment.openItem(position);
    }


    /**
     * Inflates folder_menu; its items, including search, sleep timer and up, are handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_menu, menu);
        return true;
    }

}
