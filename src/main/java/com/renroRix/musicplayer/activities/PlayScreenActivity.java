/*
 * Shows the song at the bound AudioPlayService's current queue position and lets the user control
 * playback: play or pause, previous and next, repeat and shuffle, seeking, favorites, sleep timer
 * and tag edits. The service is bound in onResume and unbound in onPause. Each time it connects,
 * onServiceConnected restores the button states and applies any song or album edit that
 * onActivityResult stored while the activity was unbound. updatePlayScreen redraws the title,
 * artist, album art and a blurred window background, then starts a 100 ms handler loop that keeps
 * the seek bar and time labels current. While resumed, local broadcasts from the service trigger
 * full redraws or play button changes.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.GlideHelper;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;
import com.renroRix.musicplayer.model.Song;

import java.io.File;

/**
 * Acts as its own click listener for the transport buttons and its own seek bar listener, which
 * onCreate wires to the views.
 */
public class PlayScreenActivity extends AppCompatActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private TextView songNameText;
    private TextView artistNameText;
    private TextView startTimeText;
    private TextView endTimeText;
    private SeekBar seekBar;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton playButton;
    private ImageView albumArt;
    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * progressUpdater runs there and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Null whenever the activity is not bound: set in onServiceConnected and cleared in onPause,
     * so most uses below check it first.
     */
    private AudioPlayService playService;
    /**
     * Its title always shows the album name of the current song, or the new name after an album
     * edit.
     */
    private ActionBar actionBar;
    /**
     * Reacts to queue and play state broadcasts
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        // Registered only between onResume and onPause, so broadcasts sent while paused are
        // missed; the redraw in onServiceConnected covers that gap.
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.scn.activity_update_broadcast".equals(intent.getAction())) {
                // Passes true, so a full redraw always shows the pause icon whatever the player's
                // real state is.
                updatePlayScreen(true);
            } else if ("com.scn.activity_update_play_button_broadcast".equals(intent.getAction())) {
                // A missing "isPlaying" extra reads as false and shows the play arrow.
                if (intent.getBooleanExtra("isPlaying", false)) {
                    playButton.setImageResource(R.drawable.ic_pause_white_48dp);
                } else {
                    playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                }
            }
        }
    };
    /**
     * Updates time seekBar
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // These zeros stay in place when the service is unbound or the player throws, so the
            // labels show zero times instead of the loop stopping.
            long totalDuration = 0;
            long currentDuration = 0;

            try {
                totalDuration = playService.getMediaPlayer().getDuration();
                currentDuration = playService.getMediaPlayer().getCurrentPosition();

            } catch (Exception e) {
                e.printStackTrace();
            }
            endTimeText.setText(MediaUtils.formatDuration(totalDuration));
            startTimeText.setText(MediaUtils.formatDuration(currentDuration));
            // Turns position and duration into the seek bar's progress value, which
            // onStopTrackingTouch turns back into milliseconds with percentOf.
            int progress = MediaUtils.getPercent(currentDuration, totalDuration);
            seekBar.setProgress(progress);
            // Re-posts itself every 100 ms. The loop ends only through handler.removeCallbacks in
            // onPause or in the seek bar tracking callbacks.
            handler.postDelayed(this, 100);
        }
    };
    /**
     * Set by onActivityResult for a song edit. The service is unbound while the editor is open, so
     * the edit is applied later in onServiceConnected.
     */
    private boolean tagEditPending;
    /**
     * Values returned by TagEditActivity. They are used only when the edited song cannot be found
     * again by its path.
     */
    private String editedTitle;
    private String editedAlbum;
    private String editedArtist;
    /**
     * New album name from TagAlbumEditActivity, or null when no rename is waiting to be applied.
     */
    private String renamedAlbum;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast to LocalBinder works only because the service is bound within the same
            // process.
            playService = ((AudioPlayService.LocalBinder) service).getService();

            // Reset the position when it is out of the queue's range
            try {
                // The get only probes the position. For example, a queue of 3 songs with position
                // 5 throws here, and the position resets to 0.
                playService.getQueue().get(playService.getSongPosition());
            } catch (IndexOutOfBoundsException e) {
                playService.setSongPosition(0);
            }
            // Runs before the play button check below, because updatePlayScreen(true) always shows
            // the pause icon and the next lines correct it from the player's real state.
            updatePlayScreen(true);
            if (playService.getMediaPlayer().isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause_white_48dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            }
            if (playService.isShuffled()) {
                shuffleButton.setColorFilter(ContextCompat.getColor(
                        PlayScreenActivity.this, R.color.button_pressed_color));
            } else {
                shuffleButton.setColorFilter(Color.WHITE);
            }
            // Repeat mode 0 shows a white repeat icon, mode 1 a highlighted repeat icon, and any
            // other value the highlighted repeat-one icon, matching the cycle in onClick.
            if (playService.getRepeatMode() == 0) {
                repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                repeatButton.setColorFilter(Color.WHITE);
            } else if (playService.getRepeatMode() == 1) {

                repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                repeatButton.setColorFilter(ContextCompat.getColor(
                        PlayScreenActivity.this, R.color.button_pressed_color));
            } else {
                repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                repeatButton.setColorFilter(ContextCompat.getColor(
                        PlayScreenActivity.this, R.color.button_pressed_color));
            }
            // Edits go into the queue before refreshPlayerState, so the service picks up the new
            // values. The flag is cleared so a later reconnect does not apply them again.
            if (tagEditPending) {
                applyTagEdits();
                playService.refreshPlayerState();
                tagEditPending = false;
            }
            // The queued songs of the renamed album take its new name.
            if (renamedAlbum != null) {
                // Uses the album id of the current song. For example, in a queue holding two songs
                // of album id 7 and one of id 9, both id 7 entries take the new name.
                long albumId = playService.getQueue().get(playService.getSongPosition()).getAlbumId();
                for (Song song : playService.getQueue())
                    if (song.getAlbumId() == albumId) song.setAlbum(renamedAlbum);
                actionBar.setTitle(renamedAlbum);
                playService.refreshPlayerState();
                // Cleared so the rename is applied once only.
                renamedAlbum = null;
            }
        }

        // Nothing is reset here; playService stays set until onPause clears it.
        public void onServiceDisconnected(ComponentName className) {

        }

    };

    /**
     * Reads every value from the queue entry at getSongPosition() and does nothing while unbound
     * or when the queue is empty. isPlaying only chooses the play button icon.
     */
    public void updatePlayScreen(boolean isPlaying) {

        if (playService == null || playService.getQueue().isEmpty()) {
            return;
        }
        actionBar.setTitle(playService.getQueue().get
                (playService.getSongPosition()).getAlbum());

        songNameText.setText(playService.getQueue().get
                (playService.getSongPosition()).getTitle());
        artistNameText.setText(playService.getQueue().get
                (playService.getSongPosition()).getArtist());

        if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_pause_white_48dp);
        } else {
            playButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
        }
        // Appends the album id to the album art content URI. For example, album id 42 gives
        // ".../albumart/42". Both image loads below use this URI.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                (playService.getQueue().get(playService.getSongPosition()).getAlbumId()));

        String songPath = playService.getQueue().get(playService.getSongPosition()).getPath();

        // Activity.isDestroyed exists only from API 17, so art is loaded only on 17+ and only into
        // a live activity. The key value comes from the last-modified time of the file named by
        // getPath(), which is 0 for a missing file, or "blank" when that value is null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (!this.isDestroyed())) {
            // Loads the art into the album image view, showing the placeholder until it is ready
            // or if it cannot be loaded.
            GlideHelper.with(this)
                    .asBitmap()
                    .load(uri)
                    .signature(new ObjectKey(String.valueOf(songPath != null ? new File(songPath).lastModified() : "blank")))
                    .placeholder(R.drawable.ic_album_black)
                    .into(albumArt);
        }
        // Loads the same art a second time, blurred, as a bitmap for the window background, using
        // the same cache key.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (!this.isDestroyed())) {
            GlideHelper.with(this)
                    .asBitmap()
                    .apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new jp.wasabeef.glide.transformations.BlurTransformation(25, 2)))
                    .load(uri)
                    .signature(new ObjectKey(String.valueOf(songPath != null ? new File(songPath).lastModified() : "blank")))
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                getWindow().getDecorView().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                            } else {
                                getWindow().getDecorView().setBackground(new BitmapDrawable(getResources(), bitmap));
                            }
                            // MULTIPLY with gray 123 scales each color channel by 123/255, about
                            // 48%. For example, a white pixel becomes (123, 123, 123), which
                            // darkens the background behind the white controls.
                            getWindow().getDecorView().getBackground().setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
                        }

                        @Override
                        public void onLoadFailed(Drawable drawable) {
                            super.onLoadFailed(drawable);
                            // When no art can be loaded, the window falls back to the theme
                            // background chosen by "theme_index", with index 0 when that
                            // preference is unset.
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PlayScreenActivity.this);
                            int themeIndex = sharedPreferences.getInt("theme_index", 0);
                            getWindow().getDecorView().setBackgroundResource(ThemeUtils.getThemeRes(PlayScreenActivity.this, themeIndex));
                        }
                    });
        }
        // Starts the progress loop on every redraw.
        scheduleProgressUpdate();
        // Makes the system call onPrepareOptionsMenu again, so the favorite icon follows the newly
        // shown song.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // The clicks are told apart by view id in onClick: imageButton2 is previous, 3 is play or
        // pause, 4 is next, 5 is repeat and 6 is shuffle.
        repeatButton = (ImageButton) findViewById(R.id.imageButton5);
        repeatButton.setOnClickListener(this);

        // Previous and next never change their look, so they are not kept in fields and one local
        // variable serves both.
        ImageButton button = (ImageButton) findViewById(R.id.imageButton2);
        button.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.imageButton3);
        playButton.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.imageButton4);
        button.setOnClickListener(this);
        shuffleButton = (ImageButton) findViewById(R.id.imageButton6);
        shuffleButton.setOnClickListener(this);
        albumArt = (ImageView) findViewById(R.id.imageView3);
        startTimeText = (TextView) findViewById(R.id.timeStartText);
        endTimeText = (TextView) findViewById(R.id.timeEndText);
        songNameText = (TextView) findViewById(R.id.play_song_name);
        artistNameText = (TextView) findViewById(R.id.play_artist_name);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        // Binding is asynchronous, so the screen is filled in later from onServiceConnected and
        // not here.
        if (playService == null) {
            bindPlayService();
        }
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.scn.activity_update_broadcast");
        filter.addAction("com.scn.activity_update_play_button_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    @Override
    protected void onPause() {
        // The loop is stopped before the service is dropped, because progressUpdater reads
        // playService.
        handler.removeCallbacks(progressUpdater);
        if (playService != null) {
            unbindService(serviceConnection);
            // Clearing the field makes the next onResume bind again.
            playService = null;
        }
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.play_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the favorite icon depends on state. The menu is left as is while unbound.
        MenuItem favorite = menu.findItem(R.id.action_favorite);
        if (playService != null && favorite != null) {
            if (playService.getQueue().isEmpty()) {
                // Returning false here keeps the menu from being shown while the queue is empty.
                return false;
            }
            try {
                // The first read only probes the position. If it is out of range, the service
                // restores the position from the title before the real read below.
                playService.getQueue().get(playService.getSongPosition()).isSelected();
            } catch (IndexOutOfBoundsException e) {
                playService.restoreSongPositionFromTitle();
            }
            // The song's selected flag serves as its favorite flag: a filled heart when set, an
            // outline when not.
            if (playService.getQueue().get(playService.getSongPosition()).isSelected()) {
                favorite.setIcon(R.drawable.ic_favorite_white_24dp);
            } else {
                favorite.setIcon(R.drawable.ic_favorite_border_white_24dp);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_share) {
            Intent shareIntent = MediaUtils.createShareAppIntent();
            startActivity(shareIntent);
            return true;
        } else if (item.getItemId() == R.id.action_feedback) {
            MediaUtils.showFeedbackDialog(this);
            return true;
        } else if (item.getItemId() == R.id.action_equalizer) {
            Intent intent = new Intent(PlayScreenActivity.this, EqualizerActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_favorite) {
            // Returns false without changing anything while unbound or when the queue is empty.
            if (playService == null || playService.getQueue().isEmpty()) {
                return false;
            }
            if (playService.getQueue().get(playService.getSongPosition()).isSelected()) {
                // Looks up the playlist id by the name "Favorites" before the song is removed from
                // it.
                long favoritesPlaylistId = MediaUtils.getPlaylistIdOrFavorites(this,
                        "Favorites");

                MediaUtils.removeSongFromPlaylist(this, favoritesPlaylistId,
                        playService.getQueue().get(playService.getSongPosition()),
                        getString(R.string.toast_remove_fav), true);
                playService.getQueue().get(playService.getSongPosition()).setSelected(false);
                item.setIcon(R.drawable.ic_favorite_border_white_24dp);
            } else {
                long favoritesPlaylistId = MediaUtils.getPlaylistIdOrFavorites(this,
                        "Favorites");
                // The song is marked and the icon filled only when the add reports success.
                if (MediaUtils.addSongToPlaylist(this, favoritesPlaylistId,
                        playService.getQueue().get(playService.getSongPosition()),
                        getString(R.string.toast_add_fav))) {

                    playService.getQueue().get(playService.getSongPosition()).setSelected(true);
                    item.setIcon(R.drawable.ic_favorite_white_24dp);
                }
            }
            // Result code 147 with "FAV_CHANGE" tells the caller that favorites may have changed.
            // It is set after every toggle attempt, whether or not the add succeeded.
            Intent intent = new Intent();
            intent.putExtra("FAV_CHANGE", true);
            setResult(147, intent);
            return true;
        } else if (item.getItemId() == R.id.action_queue) {
            if (playService == null) {
                return false;
            }
            if (playService.getQueue().isEmpty()) {
                // An empty queue shows a toast instead of opening QueueActivity; the item still
                // counts as handled.
                Toast.makeText(PlayScreenActivity.this, getResources().
                        getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent(this, QueueActivity.class);
                startActivity(i);
            }
            return true;
        } else if (item.getItemId() == R.id.action_sleep_timer) {
            showSleepTimerDialog();
            return true;
        } else if (item.getItemId() == R.id.action_song_info) {
            if (playService == null) {
                return false;
            }
            // The array is read at indices 0 to 6 in the order track, artist, album, duration,
            // size, year and genre, so it needs at least seven entries.
            String[] songDetails = MediaUtils.getSongDetails(this, playService.getQueue()
                    .get(playService.getSongPosition()));
            final AppCompatDialog dialog = new AppCompatDialog(this, R.style.SleepTimerDialogTheme);
            dialog.setContentView(R.layout.song_info);
            dialog.setTitle(getString(R.string.song_info));
            TableLayout table = (TableLayout) dialog.findViewById(R.id.info_dialog_table);
            // Letting column 1 shrink keeps long values inside the dialog width instead of pushing
            // the table wider.
            table.setColumnShrinkable(1, true);
            ((TextView) dialog.findViewById(R.id.info_dialog_trackname)).setText(songDetails[0]);
            ((TextView) dialog.findViewById(R.id.info_dialog_artist_name)).setText(songDetails[1]);
            ((TextView) dialog.findViewById(R.id.info_dialog_albumname)).setText(songDetails[2]);
            ((TextView) dialog.findViewById(R.id.info_dialog_duration)).setText(songDetails[3]);
            ((TextView) dialog.findViewById(R.id.info_dialog_size)).setText(songDetails[4]);
            ((TextView) dialog.findViewById(R.id.info_dialog_year)).setText(songDetails[5]);
            ((TextView) dialog.findViewById(R.id.info_dialog_genrename)).setText(songDetails[6]);
            Button okButton = (Button) dialog.findViewById(R.id.song_info_button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        } else if (item.getItemId() == R.id.action_edit_song) {
            if (playService == null) {
                return false;
            }
            Intent intent = new Intent(this, TagEditActivity.class);
            // The Song object itself travels as an intent extra. The result comes back through
            // onActivityResult under request code 96.
            intent.putExtra("SONG", playService.getQueue().get(playService.getSongPosition()));
            startActivityForResult(intent, 96);
            return true;
        } else if (item.getItemId() == R.id.action_edit_album) {
            if (playService == null) {
                return false;
            }
            Intent intent = new Intent(this, TagAlbumEditActivity.class);
            intent.putExtra("album_name",
                    playService.getQueue().get(playService.getSongPosition()).getAlbum());
            intent.putExtra("album_id",
                    playService.getQueue().get(playService.getSongPosition()).getAlbumId());
            // Request code 95 marks an album edit; onActivityResult takes the new name.
            startActivityForResult(intent, 95);
            return true;
        } else if (item.getItemId() == R.id.action_set_as_ringtone) {
            if (playService == null) {
                return false;
            }
            // The ringtone is set only when the write settings check passes. Either way the branch
            // falls through to super instead of returning true.
            if (MediaUtils.checkWriteSettingsPermission(this)) {
                MediaUtils.setAsRingtone(this,
                        playService.getQueue().get(playService.getSongPosition()));
            }
        }
        // Reached by items not handled above and by the ringtone branch.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Code 95 brings the album's new name, held until the service is back. Code 96 sets the
        // pending flag whatever the result code. The edited values are read only when an intent
        // comes back, otherwise the previous ones stay.
        if (requestCode == 95) {
            if (intent != null) renamedAlbum = intent.getStringExtra("ALBUM");
        } else if (requestCode == 96) {
            tagEditPending = true;
            if (intent != null) {
                editedTitle = intent.getExtras().getString("TITLE");
                editedAlbum = intent.getExtras().getString("ALBUM");
                editedArtist = intent.getExtras().getString("ARTIST");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Requires a bound service and a valid position. It first looks the song up again by its
     * getPath() value and, if found, swaps it into the queue. Otherwise it copies the values
     * returned by TagEditActivity into the existing queue entry, and those values may be null.
     */
    private void applyTagEdits() {
        // Called from onServiceConnected, after the bounds check there has reset an invalid
        // position.
        Song editedSong = MediaUtils.findSongByPath(this,
                playService.getQueue().get(playService.getSongPosition()).getPath());
        if (editedSong != null) {
            // Replacing the entry at the same index keeps the queue order and the current position
            // unchanged.
            playService.getQueue().set(playService.getSongPosition(), editedSong);
            actionBar.setTitle(editedSong.getAlbum());
            songNameText.setText(editedSong.getTitle());
            artistNameText.setText(editedSong.getArtist());
        } else {
            Song song = playService.getQueue().get(playService.getSongPosition());
            song.setTitle(editedTitle);
            song.setAlbum(editedAlbum);
            song.setArtist(editedArtist);
            actionBar.setTitle(editedAlbum);
            songNameText.setText(editedTitle);
            artistNameText.setText(editedArtist);
        }
    }

    private void bindPlayService() {
        Intent i = new Intent(PlayScreenActivity.this, AudioPlayService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
        // serviceConnection.onServiceConnected.
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while unbound or when the queue is empty, so no branch below needs its
        // own check.
        if (playService == null || playService.getQueue().isEmpty()) {
            return;
        }
        ImageButton imageButton;
        switch (v.getId()) {
            case R.id.imageButton2:
                playService.playPrevious();
                break;
            case R.id.imageButton5:
                // Each tap moves the repeat mode one step, 0 to 1 to 2 and back to 0, updating the
                // icon and showing a toast to match.
                if (playService.getRepeatMode() == 0) {
                    playService.setRepeatMode(1);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                    repeatButton.setColorFilter(ContextCompat.getColor(
                            PlayScreenActivity.this, R.color.button_pressed_color));
                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_all),
                            Toast.LENGTH_SHORT)
                            .show();
                } else if (playService.getRepeatMode() == 1) {
                    playService.setRepeatMode(2);
                    repeatButton.setImageResource(R.drawable.ic_repeat_one_white_36dp);
                    repeatButton.setColorFilter(ContextCompat.getColor(
                            PlayScreenActivity.this, R.color.button_pressed_color));

                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_one),
                            Toast.LENGTH_SHORT).show();
                } else {
                    playService.setRepeatMode(0);
                    repeatButton.setImageResource(R.drawable.ic_repeat_white_36dp);
                    repeatButton.setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), getString(R.string.repeat_off),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.imageButton4:
                playService.playNext();
                break;
            case R.id.imageButton3:
                imageButton = (ImageButton) v;
                if (playService.getMediaPlayer().isPlaying()) {
                    // Pauses the media player directly, then tells the service through pause() so
                    // it can update its own state.
                    playService.getMediaPlayer().pause();
                    imageButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                    playService.pause();
                } else {
                    // Playback resumes only when the service gets audio focus. Otherwise the icon
                    // and the player stay unchanged.
                    if (!playService.requestFocus()) {
                        return;
                    }
                    playService.getMediaPlayer().start();
                    imageButton.setImageResource(R.drawable.ic_pause_white_48dp);
                    playService.play();
                }
                break;
            case R.id.imageButton6:
                if (!playService.isShuffled()) {
                    Log.d("PlayScreenActivity", "onClick: song name " + songNameText.getText().toString());
                    // Hands the title shown on screen to the service, which may use it to find the
                    // current song in the shuffled queue.
                    playService.shuffleQueue(songNameText.getText().toString());
                    ((ImageButton) v).setColorFilter(ContextCompat.getColor(
                            PlayScreenActivity.this, R.color.button_pressed_color));
                    Toast.makeText(getApplicationContext(), getString(R.string.shuffle),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Switches back to the unshuffled queue and resets the button tint to white.
                    playService.unshuffleQueue();
                    ((ImageButton) v).setColorFilter(Color.WHITE);
                    Toast.makeText(getApplicationContext(), getString(R.string.unshuffle),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the loop so that it does not move the thumb back while the user is dragging.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing the loop again before rescheduling keeps just one progressUpdater pending.
        handler.removeCallbacks(progressUpdater);
        int duration = 0;
        int seekToPosition = 0;
        // When the service is unbound, the NullPointerException is swallowed and seekToPosition
        // stays 0, and the seek below is skipped.
        try {
            duration = playService.getMediaPlayer().getDuration();
            // percentOf turns the thumb's progress back into a position in milliseconds within the
            // song's duration.
            seekToPosition = MediaUtils.percentOf(seekBar.getProgress(), duration);
        } catch (NullPointerException e) {
        }
        if (playService != null) {
            playService.getMediaPlayer().seekTo(seekToPosition);
        }
        // Restarts the progress loop once the touch is finished.
        scheduleProgressUpdate();
    }

    private void showSleepTimerDialog() {
        // Needs the service, which owns the countdown timer.
        if (playService == null) return;
        final AppCompatDialog dialog = new AppCompatDialog(this,
                R.style.SleepTimerDialogTheme);
        dialog.setContentView(R.layout.sleep_time_dialog);
        final SeekBar timerSeekBar = (SeekBar) dialog.findViewById(R.id.time_seekBar);
        final TextView timeLeftText = (TextView) dialog.findViewById(R.id.time_left);
        final TextView titleText = (TextView) dialog.findViewById(R.id.time_title);
        final Button statusButton = (Button) dialog.findViewById(R.id.time_button_status);
        final Button cancelButton = (Button) dialog.findViewById(R.id.time_button_cancel);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Minutes picked last time, saved under "SLEEP_TIME", or 0 when no value has been saved
        // yet.
        int sleepMinutes = sharedPreferences.getInt("SLEEP_TIME", 0);
        timeLeftText.setText("" + sleepMinutes);
        titleText.setText(getString(R.string.dialog_sleep_after)
                + sleepMinutes + getString(R.string.dialog_sleep_minute));
        timerSeekBar.setProgress(sleepMinutes);

        // While a timer runs, the dialog locks the seek bar and offers Disable; otherwise it
        // offers Enable.
        if (playService.getCountDownTimer() != null && playService.isTimerActive()) {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));
            timerSeekBar.setEnabled(false);
            titleText.setEnabled(false);
            statusButton.setText(getResources().getString(R.string.disable));
        } else {
            dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
            titleText.setEnabled(true);
            timerSeekBar.setEnabled(true);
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
                // The action depends on the button label, compared case-insensitively with the
                // enable string, so the label also holds the dialog's state.
                if (statusButton.getText().toString().toLowerCase().equals(getResources().getString(R.string.enable)
                        .toLowerCase())) {
                    // Starts the service's timer with the seek bar value, the same number shown as
                    // minutes.
                    playService.startSleepTimer(timerSeekBar.getProgress());
                    timerSeekBar.setEnabled(false);
                    titleText.setEnabled(false);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_enable));

                    statusButton.setText(getResources().getString(R.string.disable));
                } else {
                    // The timer is cancelled only when the service reports it active, so Disable
                    // on an idle timer only resets the dialog.
                    if (playService.isTimerActive()) {
                        playService.getCountDownTimer().cancel();
                        playService.setTimerActive(false);
                    }
                    titleText.setEnabled(true);
                    timerSeekBar.setEnabled(true);
                    dialog.setTitle(getResources().getString(R.string.sleep_timer_disable));
                    statusButton.setText(getResources().getString(R.string.enable));
                }
                SharedPreferences sharedPreferences1 = PreferenceManager.getDefaultSharedPreferences(PlayScreenActivity.this);
                // The chosen minutes are saved after both Enable and Disable, so the next dialog
                // opens at this value.
                sharedPreferences1.edit().putInt("SLEEP_TIME", timerSeekBar.getProgress()).apply();
            }
        });
        timerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Keeps both labels in step with the seek bar while it moves.
                titleText.setText(getString(R.string.dialog_sleep_after) + progress
                        + getString(R.string.dialog_sleep_minute));

                timeLeftText.setText("" + progress);
            }
        });
        dialog.show();
    }

    private void scheduleProgressUpdate() {
        // The first tick runs 100 ms after scheduling, and each tick then posts the next one.
        handler.postDelayed(progressUpdater, 100);
    }

}
