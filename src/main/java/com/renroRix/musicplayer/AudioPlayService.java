/*
 * Runs music playback as a bound Android service that owns one MediaPlayer, a queue of Song
 * objects and an index into that queue. It keeps a media session, an ongoing notification and any
 * home-screen widgets in step with the player. Control arrives by several routes: bound callers go
 * through LocalBinder, notification buttons and headset or noisy-audio events reach
 * controlReceiver, started intents reach onStartCommand, and hardware keys reach
 * mediaSessionCallback. Each route ends in playSongAt, playNext, playPrevious, play or pause.
 * onCreate restores the queue that saveState wrote in onDestroy, shuffling keeps a copy of the
 * earlier order, and activities learn about changes through local broadcasts.
 */
package com.renroRix.musicplayer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renroRix.musicplayer.activities.MainActivity;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class AudioPlayService extends Service implements AudioManager.OnAudioFocusChangeListener
{

    /**
     * Named values for repeatMode's first two states.
     */
    public final int modeOff = 0;
    public final int modeOn = 1;

    /**
     * Every bind returns this same object, and its getService hands out this instance so that
     * clients can call the public methods below directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Play order that songPosition indexes. shuffleQueue and shuffleAndRestart reorder it in
     * place, unshuffleQueue replaces it with the saved order, and saveState persists it as JSON
     * under SONGS.
     */
    private ArrayList<Song> queue;
    /**
     * Copy of queue taken just before a shuffle. Additions reach it only while shuffled is true,
     * and saveState writes it only in that state.
     */
    private ArrayList<Song> unshuffledQueue;
    /**
     * Index into queue of the current track. Several methods catch IndexOutOfBoundsException on it
     * and recover it by matching the title in the session metadata.
     */
    private int songPosition;
    /**
     * Offset in milliseconds restored from SEEK_BAR_POSITION, which prepareSongAt seeks to so that
     * a restored track resumes where it stopped; it stays 0 when loadState falls back to the
     * device library.
     */
    private int seekPositionMs;

    /**
     * Set only when a transient focus loss paused playback, so a later AUDIOFOCUS_GAIN resumes
     * only what focus loss paused; a headset unplug clears it so the music does not come back
     * through the speaker.
     */
    private boolean pausedByFocusLoss;
    /**
     * True once startPlaybackService has turned this bound instance into a started one. play and
     * playSongAt check it so the start happens once, and the stop paths reset it.
     */
    private boolean serviceStarted = false;
    /**
     * Set on each sleep-timer tick and cleared when the timer finishes; callers can also set it
     * through setTimerActive.
     */
    private boolean timerActive = false;
    /**
     * Values other than modeOff and modeOn make onSongCompleted replay the same track. The value
     * is saved under REPEAT_STATE and restored by loadState even when the queue itself is not
     * restored.
     */
    private int repeatMode = 0;
    /**
     * Raised by a detected headset double tap and consumed by the next onPause callback.
     */
    private boolean suppressToggle = false;
    private boolean shuffled = false;
    /**
     * Wall-clock time in milliseconds of the last headset-hook key-down, compared with the next
     * press to detect a double tap.
     */
    private long lastMediaButtonTime;

    /**
     * Progress values held for clients through their getters and setters. resetProgress and both
     * shuffle methods set all three to zero whenever the queue changes.
     */
    private int progressPercent = 0;
    private long progressMs = 0;
    private long lastPositionMs = 0;

    private MediaPlayer mediaPlayer;
    /**
     * Created by startSleepTimer and exposed through getCountDownTimer, so clients can inspect or
     * cancel it.
     */
    private CountDownTimer sleepTimer;

    /**
     * Glide targets that write album art into the collapsed and expanded notification views. They
     * are replaced each time the notification is rebuilt.
     */
    private NotificationTarget baseImageTarget;
    private NotificationTarget expandedImageTarget;
    private AudioManager audioManager;

    /**
     * Publishes playback state and track metadata to the system and receives transport controls.
     * It is created in onCreate and released in onDestroy.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Set by playSongAt after the data source of a new track has been set.
     */
    private String currentTitle;
    /**
     * Audio effects attached to the player's audio session. onCreate creates them only when their
     * preference switch is on, and clients can also supply them through the setters; onDestroy
     * releases any that are not null.
     */
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;

    /**
     * Handles the actions sent by the notification buttons, plus headset-plug and becoming-noisy
     * system broadcasts. It is registered in onCreate and unregistered in onDestroy. Each branch
     * changes the MediaPlayer first and then calls pause or play, so that the session,
     * notification and widget follow the player.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.scn.play_pause".equals(action))
            {
                // Works as a toggle: a playing player is paused, and a paused one resumes only if
                // audio focus is granted. When focus is refused, the method returns before the
                // update broadcast is sent.
                Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    i.putExtra("isPlaying", false);
                    pause();
                }
                else
                {
                    if (!requestFocus()) return;
                    mediaPlayer.start();
                    i.putExtra("isPlaying", true);
                    play();
                }

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
            else if ("com.scn.next".equals(action))
            {
                playNext();
            }
            else if ("com.scn.previous".equals(action))
            {
                playPrevious();
            }
            else if ("com.scn.stop_service".equals(action))
            {
                // Removes the notification and the started state but only pauses the player
                // without releasing it. Android keeps a service alive while clients are bound to
                // it, so this instance and its queue can stay in use.
                stopForeground(true);
                stopSelf();
                serviceStarted = false;
                mediaPlayer.pause();
            }
            else if (Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // The state extra is 0 for an unplugged headset and 1 for a plugged one; -1 is
                // used when the extra is missing. Only an unplug leads to a pause.
                int state = intent.getIntExtra("state", -1);
                if (state == 0)
                {
                    // Cleared first so that a later focus gain does not resume playback through
                    // the speaker after the headset has been pulled out.
                    pausedByFocusLoss = false;
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.pause();
                        pause();
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                    }
                }
            }
            else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
            {
                // The system sends this broadcast when audio output is about to move to the
                // speaker, and playback pauses the same way as on an unplug.
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    pause();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                }
            }
        }
    };

    public AudioPlayService()
    {

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /**
     * Builds the player, restores the saved queue and prepares its current track without starting
     * it, attaches the enabled effects, registers controlReceiver, sets up the media session with
     * its first metadata, and finally takes audio focus and activates the session. The effects
     * need the player's audio session id, so the player has to exist before they are created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        mediaPlayer = new MediaPlayer();

        // queue has no initializer, so this branch runs on every fresh instance. loadState sets
        // songPosition and seekPositionMs before prepareSongAt reads them.
        if (queue == null)
        {
            queue = new ArrayList<>();
            loadState();
            prepareSongAt(songPosition);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The equalizer is created with priority 0 on the player's session. The five saved
        // seek-bar values go through setEqualizerBand, with frequencies in milliHertz, so 60000 is
        // 60 Hz and 14000000 is 14 kHz.
        if (preferences.getBoolean("EQUALIZER_SWITCH", false) && equalizer == null)
        {
            try
            {
                equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                equalizer.setEnabled(true);

                setEqualizerBand(preferences.getInt("SEEKBAR_60HZ", 0), 60000);
                setEqualizerBand(preferences.getInt("SEEKBAR_230HZ", 0), 230000);
                setEqualizerBand(preferences.getInt("SEEKBAR_910HZ", 0), 910000);
                setEqualizerBand(preferences.getInt("SEEKBAR_3_6KHZ", 0), 3600000);
                setEqualizerBand(preferences.getInt("SEEKBAR_14KHZ", 0), 14000000);
            }
            catch (IllegalArgumentException | UnsupportedOperationException e)
            {
                // Creating or enabling an effect can throw on some devices. These failures are
                // logged, other runtime errors are dropped, and playback goes on either way.
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
            }
        }

        if (preferences.getBoolean("BASS_BOOST_SWITCH", false) && bassBoost == null)
        {
            try
            {
                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
                bassBoost.setEnabled(true);
                // BassBoost strength is a short from 0 to 1000, so the stored seek-bar int is cast
                // to short.
                bassBoost.setStrength((short) preferences.getInt("BASS_SEEK_POSITION", 0));
            }
            catch (IllegalArgumentException | UnsupportedOperationException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
            }
        }

        if (preferences.getBoolean("VIRTUALIZER_SWITCH", false) && virtualizer == null)
        {
            try
            {
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
                virtualizer.setEnabled(true);
                // Virtualizer strength uses the same 0 to 1000 short range as BassBoost.
                virtualizer.setStrength((short) preferences.getInt("VIRTUALIZER_SEEK_POSITION", 0));
            }
            catch (IllegalArgumentException | UnsupportedOperationException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
            }
        }

        // The notification buttons send these actions through PendingIntent.getBroadcast with no
        // target component, so this registration is what delivers them while the service lives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scn.play_pause");
        intentFilter.addAction("com.scn.next");
        intentFilter.addAction("com.scn.previous");
        intentFilter.addAction("com.scn.stop_service");
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(controlReceiver, intentFilter);

        ComponentName mediaButtonReceiver;
        // On Lollipop and later, the support library's MediaButtonReceiver forwards button intents
        // to onStartCommand. Older versions name a separate receiver class and get no session
        // callback below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        }
        else
        {
            mediaButtonReceiver = new ComponentName(getPackageName(), RemoteClientReceiver.class.getName());
        }

        // The receiver component lets the system route hardware media keys to this session. The
        // callback is attached only on Lollipop and later.
        mediaSession = new MediaSessionCompat(this, "PlayerService", mediaButtonReceiver, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mediaSession.setCallback(mediaSessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        long actions = PlaybackStateCompat.ACTION_STOP |
                PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SEEK_TO |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        // The first state reports playing at position 1 ms with speed 1.0 and lists the supported
        // actions; updateMediaSession, play and pause replace it later.
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(PlaybackStateCompat.STATE_PLAYING, 1L, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackState);
        try
        {
            // Album art is looked up in MediaStore by album id. The signature built from the
            // file's last-modified time makes Glide's cache treat an edited file as a new image,
            // and a null path uses a fixed key. Both callbacks fill the session metadata, and the
            // fallback art is drawn at 96 by 96 pixels.
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .override(300, 300).error(R.drawable.music_album)
                    .into(new SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                        {
                            // The load finishes asynchronously, so the queue may have changed in
                            // the meantime; an out-of-range position skips the update.
                            if (songPosition >= queue.size()) return;
                            // Copying to RGB_565 uses 2 bytes per pixel instead of 4, so a 300 by
                            // 300 image takes about 180 KB instead of 360 KB.
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queue.get(songPosition).getArtist())
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queue.get(songPosition).getAlbum())
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queue.get(songPosition).getTitle())
                                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, queue.get(songPosition).getDuration())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource.copy(Bitmap.Config.RGB_565, false)).build());
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable)
                        {
                            super.onLoadFailed(errorDrawable);
                            if (songPosition >= queue.size()) return;
                            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queue.get(songPosition).getArtist())
                                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queue.get(songPosition).getAlbum())
                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queue.get(songPosition).getTitle())
                                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, queue.get(songPosition).getDuration())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, MediaUtils.drawableToBitmap(errorDrawable, 96, 96)).build());
                        }
                    });
        }
        catch (IndexOutOfBoundsException e)
        {
            // Reached when the restored queue has no entry at songPosition, and the position falls
            // back to the first index.
            songPosition = 0;
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested once here and given up in onDestroy. Every path that starts playback
        // calls requestFocus again first.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaSession.setActive(true);
    }

    /**
     * Publishes a playing or paused state, then reloads the album art to refresh the title,
     * artist, album and duration metadata. Unlike the load in onCreate, it has no catch, so
     * callers need a valid songPosition.
     */
    private void updateMediaSession(boolean isPlaying)
    {
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 1L, 1.0f)
                .build();

        mediaSession.setPlaybackState(playbackState);
        GlideHelper.with(getApplicationContext()).asBitmap()
                .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                .override(300, 300).error(R.drawable.music_album)
                .into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        if (songPosition >= queue.size()) return;
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queue.get(songPosition).getArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queue.get(songPosition).getAlbum())
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queue.get(songPosition).getTitle())
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, queue.get(songPosition).getDuration())
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource.copy(Bitmap.Config.RGB_565, false)).build());
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable)
                    {
                        super.onLoadFailed(errorDrawable);
                        if (songPosition >= queue.size()) return;
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, queue.get(songPosition).getArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, queue.get(songPosition).getAlbum())
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, queue.get(songPosition).getTitle())
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, queue.get(songPosition).getDuration())
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, MediaUtils.drawableToBitmap(errorDrawable, 96, 96)).build());
                    }
                });
    }

    /**
     * Every start, including the one from startPlaybackService that has no action, rebuilds the
     * notification and calls startForeground, which makes this a foreground service. An index
     * failure skips the notification silently, and the action is then handled like the matching
     * broadcast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            showNotification(true);
        }
        catch (IndexOutOfBoundsException ignore)
        {
        }

        // The system passes a null intent when it restarts a sticky service after killing it, so
        // the action is read only when an intent exists.
        String action = (intent != null) ? intent.getAction() : null;
        // Media buttons that MediaButtonReceiver forwards reach the session's callback.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        if ("com.scn.play_pause".equals(action))
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                pause();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
            }
            else
            {
                // Without focus, the start request ends here with the default return and the
                // player stays paused.
                if (!requestFocus()) return super.onStartCommand(intent, flags, startId);
                mediaPlayer.start();
                play();
                Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                i.putExtra("isPlaying", true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
            }
        }
        else if ("com.scn.next".equals(action))
        {
            playNext();
        }
        else if ("com.scn.previous".equals(action))
        {
            playPrevious();
        }

        // Service.onStartCommand returns START_STICKY by default, so the system may recreate the
        // service later with a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Asks for long-term focus on the music stream on every call. Because this instance is the
     * listener, later changes arrive in onAudioFocusChange. Returns true only for
     * AUDIOFOCUS_REQUEST_GRANTED.
     */
    public boolean requestFocus()
    {
        return ((AudioManager) getSystemService(AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The order matters: saveState reads mediaPlayer.getCurrentPosition, so it has to run before
     * the player is stopped, released and set to null. The effects are released after the player.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(controlReceiver);
        audioManager.abandonAudioFocus(this);
        saveState();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        if (mediaSession != null) mediaSession.release();
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
    }

    /**
     * Gives clients bound from the same process a direct reference to the running service.
     */
    public class LocalBinder extends Binder
    {
        public AudioPlayService getService()
        {
            return AudioPlayService.this;
        }
    }

    /**
     * Plays the queue entry at songPosition from its start. The player must already be idle,
     * because setDataSource only works after reset; playNext, playPrevious, onSongCompleted and
     * shuffleAndRestart all reset it first. After the synchronous prepare, the method starts the
     * service once or rebuilds the notification, then updates the widget, the session and the
     * activities.
     */
    public void playSongAt(int songPosition)
    {
        this.songPosition = songPosition;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);
        // songPosition has already moved when a refused focus request returns here, so the player
        // keeps no source and nothing on screen is refreshed.
        if (!requestFocus()) return;

        try
        {
            mediaPlayer.setDataSource(queue.get(this.songPosition).getPath());
            currentTitle = queue.get(this.songPosition).getTitle();
        }
        catch (IOException ioException)
        {
            //Audio File Not Available --- Check Read Storage Permission
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // A service can only start an activity with FLAG_ACTIVITY_NEW_TASK. The package
                // URI opens this app's own details screen, where the user can grant the storage
                // permission.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), "Please go into 'Permissions', grant all the required permissions and open the application again!", Toast.LENGTH_LONG).show();
            }
            //Audio File Not Available
            else
            {
                // The permission is granted, so the file itself cannot be opened. The toast adds
                // the track title to the shared message. Other exceptions, such as an out-of-range
                // index, are ignored below and the remaining steps still run.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_play) + queue.get(this.songPosition).getTitle(), Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ignore) { }

        // The player starts as soon as this listener reports that preparation is done.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mp.start();
            }
        });

        // When a track ends, onSongCompleted picks the next step according to repeatMode.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                onSongCompleted();
            }
        });

        try
        {
            // prepare blocks the calling thread while the file is opened. A failure is ignored and
            // leaves the player unprepared.
            mediaPlayer.prepare();
        }
        catch (Exception ignore) { }

        // The first play after binding starts the service, and its onStartCommand then shows the
        // notification. Later plays rebuild the existing notification for the new track.
        if (!serviceStarted && !queue.isEmpty()) startPlaybackService();
        else updateNotification(true);

        updateWidget(true);
        updateMediaSession(true);
        // Activities that listen for this broadcast refresh their track display.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_broadcast"));
    }

    /**
     * Pushes the player's current playing flag to the notification, the widget and the session,
     * for clients that changed the queue or the position without starting playback.
     */
    public void refreshPlayerState()
    {
        updateNotification(mediaPlayer.isPlaying());
        updateWidget(mediaPlayer.isPlaying());
        updateMediaSession(mediaPlayer.isPlaying());
    }

    /**
     * Loads the track at songPosition and seeks to seekPositionMs without starting it, so the
     * restored track is ready for the first play. Every failure is only logged, so an empty queue
     * leaves the player without a source.
     */
    public void prepareSongAt(int songPosition)
    {
        this.songPosition = songPosition;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(queue.get(songPosition).getPath());
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
        }
        catch (IndexOutOfBoundsException ie)
        {
            ie.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            mediaPlayer.prepare();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // For example, a saved 95000 resumes 1 min 35 s into the track; the value is 0 when no
        // saved queue was found.
        mediaPlayer.seekTo(seekPositionMs);

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                onSongCompleted();
            }
        });
    }

    /**
     * Turns the bound instance into a started one so that it outlives its clients. From Android O
     * it must use startForegroundService, which then requires the startForeground call that
     * showNotification makes from onStartCommand.
     */
    public void startPlaybackService()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), AudioPlayService.class));
        }
        else
        {
            startService(new Intent(getApplicationContext(), AudioPlayService.class));
        }

        serviceStarted = true;
    }

    /**
     * Moves forward one track and wraps from the last index to 0: with 5 songs, position 2 goes to
     * 3 and position 4 goes to 0. An empty queue shows a toast and stops, and the null check skips
     * calls after onDestroy has cleared the player.
     */
    public void playNext()
    {
        if (songPosition < queue.size() - 1)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                playSongAt(songPosition + 1);
            }
        }
        else
        {
            if (queue.isEmpty())
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
                return;
            }
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                playSongAt(0);
            }
        }
    }

    /**
     * Moves back one track and wraps from index 0 to the last: with 5 songs, position 0 goes to 4.
     * The new track always starts from its beginning.
     */
    public void playPrevious()
    {
        if (songPosition > 0)
        {
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                playSongAt(songPosition - 1);
            }
        }
        else
        {
            if (queue.isEmpty())
            {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_empty_queue), Toast.LENGTH_SHORT).show();
                return;
            }
            if (mediaPlayer != null)
            {
                mediaPlayer.reset();
                playSongAt(queue.size() - 1);
            }
        }
    }

    /**
     * Builds the ongoing notification with collapsed and expanded layouts whose buttons send the
     * control broadcasts, posts it under id 921 and promotes the service with startForeground.
     * Album art loads asynchronously afterwards, and the Glide NotificationTarget posts the
     * notification again under the same id when the image arrives. It needs a valid songPosition;
     * onStartCommand catches the index error.
     */
    public void showNotification(boolean isPlaying)
    {
        // updateNotification uses the same channel id, and the channel itself is created below on
        // Android O and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "GANI_KUKU");
        mBuilder.setOngoing(true);
        mBuilder.setShowWhen(false);
        mBuilder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);
        Intent resultIntent = new Intent(this, MainActivity.class);

        // Tapping the notification body opens MainActivity, and FLAG_UPDATE_CURRENT refreshes any
        // matching PendingIntent that already exists.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntentMain);
        RemoteViews remoteViewsBase = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews remoteViewsExpanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            remoteViewsExpanded.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            remoteViewsBase.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }

        //PREVIOUS
        Intent previousIntent = new Intent();
        previousIntent.setAction("com.scn.previous");
        // Each button gets its own PendingIntent even though all use request code 0, because their
        // intents differ by action.
        PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_previous, pendingPreviousIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pendingPreviousIntent);

        //PLAY
        Intent playIntent = new Intent();
        playIntent.setAction("com.scn.play_pause");
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_play, pendingPlayIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_play, pendingPlayIntent);

        //NEXT
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.scn.next");
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_next, pendingNextIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_next, pendingNextIntent);

        //STOP SERVICE
        Intent collapseIntent = new Intent();
        collapseIntent.setAction("com.scn.stop_service");
        PendingIntent pendingCollapseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, collapseIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_collapse, pendingCollapseIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pendingCollapseIntent);

        //SETTING IMAGES AND TITLES
        if (isPlaying)
        {
            remoteViewsBase.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            remoteViewsExpanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        }
        else
        {
            remoteViewsBase.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            remoteViewsExpanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }

        remoteViewsBase.setTextViewText(R.id.notification_base_line_one, queue.get(songPosition).getTitle());
        remoteViewsBase.setTextViewText(R.id.notification_base_line_two, queue.get(songPosition).getArtist());

        remoteViewsExpanded.setTextViewText(R.id.notification_expanded_base_line_one, queue.get(songPosition).getTitle());
        remoteViewsExpanded.setTextViewText(R.id.notification_expanded_base_line_two, queue.get(songPosition).getArtist());

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Jelly Bean and later also get the expanded layout as bigContentView; older versions show
        // only the collapsed layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mBuilder.setContent(remoteViewsBase);
            Notification notification = mBuilder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Android O needs a channel before anything can be posted. This one has no sound
                // and no badge, and creating it again with the same id keeps the settings the user
                // has changed.
                NotificationChannel channel = new NotificationChannel("GANI_KUKU", "Music", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

            notification.bigContentView = remoteViewsExpanded;
            // Setting the flags directly keeps the notification ongoing and stops the user from
            // clearing it.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            // notify and startForeground share id 921, so startForeground takes over the posted
            // notification instead of adding a second one.
            notificationManager.notify(921, notification);
            startForeground(921, notification);

            // Each target keeps the views and notification built in this call, so art from a slow
            // load is written into that notification. The fields hold only the latest targets.
            baseImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_base_image, remoteViewsBase, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .apply(RequestOptions.placeholderOf(R.drawable.music_album))
                    .into(baseImageTarget);

            expandedImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_expanded_base_image, remoteViewsExpanded, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .placeholder(R.drawable.music_album)
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .into(expandedImageTarget);
        }
        else
        {
            mBuilder.setContent(remoteViewsBase);
            Notification notification = mBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(921, notification);
            startForeground(921, notification);

            baseImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_base_image, remoteViewsBase, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .placeholder(R.drawable.music_album)
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .into(baseImageTarget);
        }
    }

    /**
     * Rebuilds the same notification for a new track or play state and posts it again under id 921
     * without calling startForeground, so it replaces the existing foreground notification in
     * place. It does not create the channel, so on Android O it depends on showNotification having
     * run first.
     */
    public void updateNotification(boolean isPlaying)
    {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "GANI_KUKU");
        mBuilder.setOngoing(true);
        mBuilder.setShowWhen(false);
        mBuilder.setSmallIcon(R.drawable.ic_play_circle_outline_white_48dp);
        Intent resultIntent = new Intent(this, MainActivity.class);

        // With flags 0, a matching PendingIntent that already exists is reused unchanged.
        PendingIntent pendingIntentMain = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
        mBuilder.setContentIntent(pendingIntentMain);
        RemoteViews remoteViewsBase = new RemoteViews(getPackageName(), R.layout.notification);
        RemoteViews remoteViewsExpanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            remoteViewsExpanded.setInt(R.id.notification_expanded_main_layout, "setBackgroundColor", Color.DKGRAY);
            remoteViewsBase.setInt(R.id.notification_base, "setBackgroundColor", Color.DKGRAY);
        }

        //PREVIOUS
        Intent previousIntent = new Intent();
        previousIntent.setAction("com.scn.previous");
        PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previousIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_previous, pendingPreviousIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_previous, pendingPreviousIntent);

        //PLAY
        Intent playIntent = new Intent();
        playIntent.setAction("com.scn.play_pause");
        PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, playIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_play, pendingPlayIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_play, pendingPlayIntent);

        //NEXT
        Intent nextIntent = new Intent();
        nextIntent.setAction("com.scn.next");
        PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, nextIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_next, pendingNextIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_next, pendingNextIntent);

        //STOP SERVICE
        Intent collapseIntent = new Intent();
        collapseIntent.setAction("com.scn.stop_service");
        PendingIntent pendingCollapseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, collapseIntent, 0);
        remoteViewsBase.setOnClickPendingIntent(R.id.notification_base_collapse, pendingCollapseIntent);
        remoteViewsExpanded.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, pendingCollapseIntent);

        // Checks songPosition before filling the views. When it is out of range, the position
        // becomes the first queue index whose title matches the session metadata, or 0 if none
        // does.
        try
        {
            queue.get(songPosition).getTitle();
        }
        catch (IndexOutOfBoundsException indexOutOfBoundsException)
        {
            songPosition = 0;

            //Restore SongPosition
            String restoredTitle = mediaSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (restoredTitle != null)
            {
                for (int q = 0; q < this.queue.size(); q++)
                {
                    if (restoredTitle.equals(queue.get(q).getTitle()))
                    {
                        songPosition = q;
                        break;
                    }
                }
            }
            else
            {
                songPosition = 0;
            }
        }

        remoteViewsBase.setTextViewText(R.id.notification_base_line_one, queue.get(songPosition).getTitle());
        remoteViewsBase.setTextViewText(R.id.notification_base_line_two, queue.get(songPosition).getArtist());

        remoteViewsExpanded.setTextViewText(R.id.notification_expanded_base_line_one, queue.get(songPosition).getTitle());
        remoteViewsExpanded.setTextViewText(R.id.notification_expanded_base_line_two, queue.get(songPosition).getArtist());

        if (isPlaying)
        {
            remoteViewsBase.setImageViewResource(R.id.notification_base_play, R.drawable.ic_pause_white_36dp);
            remoteViewsExpanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_pause_white_48dp);
        }
        else
        {
            remoteViewsBase.setImageViewResource(R.id.notification_base_play, R.drawable.ic_play_arrow_white_36dp);
            remoteViewsExpanded.setImageViewResource(R.id.notification_expanded_base_play, R.drawable.ic_play_arrow_white_48dp);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            mBuilder.setContent(remoteViewsBase);
            Notification notification = mBuilder.build();

            notification.bigContentView = remoteViewsExpanded;
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
            notificationManager.notify(921, notification);

            baseImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_base_image, remoteViewsBase, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .apply(RequestOptions.placeholderOf(R.drawable.music_album))
                    .into(baseImageTarget);

            expandedImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_expanded_base_image, remoteViewsExpanded, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .placeholder(R.drawable.music_album)
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .into(expandedImageTarget);
        }
        else
        {
            // Before Jelly Bean this rebuilt notification is not posted here; the art target posts
            // it once the image arrives.
            mBuilder.setContent(remoteViewsBase);
            Notification notification = mBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

            baseImageTarget = new NotificationTarget(getApplicationContext(), R.id.notification_base_image, remoteViewsBase, notification, 921);
            GlideHelper.with(getApplicationContext()).asBitmap()
                    .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                    .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                    .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                    .apply(RequestOptions.placeholderOf(R.drawable.music_album))
                    .into(baseImageTarget);
        }
    }

    /**
     * Chooses what follows a finished track. With repeatMode 0, position 2 of 5 plays index 3 and
     * position 4 of 5 pauses; with modeOn, position 4 wraps to 0 through playNext; any other value
     * replays the same track.
     */
    public void onSongCompleted()
    {
        if (repeatMode == modeOff)
        {
            if (songPosition < queue.size() - 1)
            {
                mediaPlayer.reset();
                playSongAt(songPosition + 1);
            }
            else
            {
                // The player has already stopped at the end of the track, so only the session,
                // notification, widget and activities are told that playback is paused.
                pause();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
            }
        }
        else if (repeatMode == modeOn)
        {
            playNext();
        }
        else
        {
            // Calling start in the playback-completed state plays the track again from its
            // beginning.
            mediaPlayer.start();
        }
    }

    /**
     * Refreshes every placed instance of the home-screen widget with the title, play-button icon
     * and album art, and returns at once when no widget is placed. If songPosition is out of
     * range, the title falls back to the last song, or to an empty string for an empty queue.
     */
    private void updateWidget(boolean isPlaying)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName componentName = new ComponentName(getApplicationContext(), WidgetProviderScn.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds.length <= 0)
        {
            return;
        }

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_view);
        try
        {
            views.setTextViewText(R.id.widget_textView_track_title, queue.get(songPosition).getTitle());
        }
        catch (IndexOutOfBoundsException e)
        {
            if (queue.isEmpty())
            {
                views.setTextViewText(R.id.widget_textView_track_title, "");
            }
            else
            {
                views.setTextViewText(R.id.widget_textView_track_title, queue.get(queue.size() - 1).getTitle());
            }
            e.printStackTrace();
        }
        if (isPlaying)
        {
            views.setImageViewResource(R.id.widget_button_play, R.drawable.ic_pause_white_48dp);
        }
        else
        {
            views.setImageViewResource(R.id.widget_button_play, R.drawable.ic_play_arrow_white_48dp);
        }

        // When the load completes, AppWidgetTarget pushes the bitmap into these RemoteViews for
        // every widget id.
        AppWidgetTarget widgetTarget = new AppWidgetTarget(getApplicationContext(), R.id.widget_imageView_album_art, views, appWidgetManager.getAppWidgetIds(componentName));
        GlideHelper.with(getApplicationContext()).asBitmap()
                .load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), queue.get(songPosition).getAlbumId()))
                .apply(RequestOptions.signatureOf(new ObjectKey(queue.get(songPosition).getPath() != null ? String.valueOf(new File(queue.get(songPosition).getPath()).lastModified()) : "blank")))
                .override(150, 150)
                .error(Glide.with(getApplicationContext()).asBitmap().load(R.drawable.music_album))
                .into(widgetTarget);
        // The title and button change appear at once; the art arrives later through the target.
        appWidgetManager.updateAppWidget(componentName, views);
    }

    /**
     * Writes the queue, position, playback offset, shuffle flag and repeat mode to the default
     * shared preferences, and loadState reads the same keys back. The unshuffled copy is written
     * only while shuffled, and loadState reads it only when SHUFFLE_STATE is true.
     */
    private void saveState()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(queue);
        editor.putString("SONGS", json);
        editor.putInt("SONG_POSITION_AT", songPosition);
        // getCurrentPosition is in milliseconds and becomes seekPositionMs on the next create.
        editor.putInt("SEEK_BAR_POSITION", mediaPlayer.getCurrentPosition());
        editor.putBoolean("SHUFFLE_STATE", shuffled);
        editor.putInt("REPEAT_STATE", repeatMode);
        if (shuffled)
        {
            editor.putString("unShuffledTracks", gson.toJson(unshuffledQueue));
        }

        // apply updates the values in memory at once and writes them to disk in the background.
        editor.apply();
    }

    /**
     * Restores what saveState wrote. A missing, malformed or empty saved queue is replaced by the
     * result of MediaUtils.queryAllSongs with the TRACK column; position and offset then stay 0
     * and shuffle stays off. repeatMode is restored in both cases.
     */
    private void loadState()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        String json = preferences.getString("SONGS", "");
        Type type = new TypeToken<ArrayList<Song>>()
        {
        }.getType();

        try
        {
            // Malformed JSON leaves queue as it was, and onCreate has just set it to an empty
            // list, so the fallback below runs.
            queue = gson.fromJson(json, type);
        }
        catch (JsonSyntaxException | NumberFormatException e)
        {
            e.printStackTrace();
        }

        if (queue == null || queue.isEmpty())
        {
            queue = MediaUtils.queryAllSongs(getApplicationContext(), MediaStore.Audio.Media.TRACK);
            songPosition = 0;
        }
        else
        {
            // The saved position is taken as it is; the methods that catch index errors recover it
            // when it no longer fits the queue.
            songPosition = preferences.getInt("SONG_POSITION_AT", 0);
            seekPositionMs = preferences.getInt("SEEK_BAR_POSITION", 0);
            shuffled = preferences.getBoolean("SHUFFLE_STATE", false);
        }
        repeatMode = preferences.getInt("REPEAT_STATE", 0);
        if (shuffled)
        {
            String unshuffledJson = preferences.getString("unShuffledTracks", "");
            Type unshuffledType = new TypeToken<ArrayList<Song>>()
            {
            }.getType();

            // Read only when shuffle was on at save time, so unshuffleQueue has the pre-shuffle
            // order to return to.
            unshuffledQueue = new Gson().fromJson(unshuffledJson, unshuffledType);
        }
    }

    /**
     * Takes effect at the next track completion and is saved by saveState. Like the other setters
     * here, it returns this so calls can be chained.
     */
    public AudioPlayService setRepeatMode(int repeatMode)
    {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * Shows a started player in the session, the notification and the widget; it does not start
     * the player itself, so callers call mediaPlayer.start first. The first call after binding
     * also starts the service.
     */
    public void play()
    {
        if (!serviceStarted && !queue.isEmpty()) startPlaybackService();
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO).build());
        // An empty queue has no current song to show, so only the session state changes.
        if (queue.isEmpty()) return;
        try
        {
            updateNotification(true);
        }
        catch (IndexOutOfBoundsException ignore) { }
        updateWidget(true);
    }

    /**
     * Counterpart of play for a player the caller has already paused. It reports STATE_PAUSED at
     * speed 0 and leaves the service started and in the foreground.
     */
    public void pause()
    {
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO).build());
        if (queue.isEmpty()) return;
        updateNotification(false);
        updateWidget(false);
    }

    public AudioPlayService setProgressMs(long progressMs)
    {
        this.progressMs = progressMs;
        return this;
    }

    /**
     * Clients control playback through this shared player directly. It is null after onDestroy.
     */
    public MediaPlayer getMediaPlayer()
    {
        return mediaPlayer;
    }

    /**
     * Returns the live list, so any change a client makes alters the service's queue.
     */
    public ArrayList<Song> getQueue()
    {
        return queue;
    }

    public int getSongPosition()
    {
        return songPosition;
    }

    /**
     * Maps a seek-bar value from 0 to 31 to a level in millibels for the band that contains freq,
     * given in milliHertz. 16 is flat and each step is 100 mB: 10 gives -600, 20 gives +400 and 31
     * gives +1500, while 0 gives -1500 instead of -1600. Values outside 0 to 31, and any effect
     * error, leave the band unchanged.
     */
    public void setEqualizerBand(int value, int freq)
    {
        try
        {
            short band = equalizer.getBand(freq);
            if (value < 0 || value > 31) return;
            if (value == 16)
            {
                equalizer.setBandLevel(band, (short) 0);
            }
            else if (value < 16)
            {
                if (value == 0)
                {
                    equalizer.setBandLevel(band, (short) (-1500));
                }
                else
                {
                    equalizer.setBandLevel(band, (short) (-(16 - value) * 100));
                }
            }
            else if (value > 16)
            {
                equalizer.setBandLevel(band, (short) ((value - 16) * 100));
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Hands over an effect created elsewhere, so getBassBoost and the release in onDestroy use it.
     */
    public AudioPlayService setBassBoost(BassBoost bassBoost)
    {
        this.bassBoost = bassBoost;
        return this;
    }

    public AudioPlayService setEqualizer(Equalizer equalizer)
    {
        this.equalizer = equalizer;
        return this;
    }

    public AudioPlayService setVirtualizer(Virtualizer virtualizer)
    {
        this.virtualizer = virtualizer;
        return this;
    }

    public AudioPlayService setSleepTimer(CountDownTimer sleepTimer)
    {
        this.sleepTimer = sleepTimer;
        return this;
    }

    /**
     * Starts a countdown of the given minutes that ticks every second; 30 minutes gives 1,800,000
     * ms. When it finishes while music plays, it pauses, saves state and stops the service; if
     * playback is already paused at that moment, it only clears timerActive.
     */
    public void startSleepTimer(int minutes)
    {
        long durationMillis = TimeUnit.MINUTES.toMillis(minutes);

        sleepTimer = new CountDownTimer(durationMillis, 1000)
        {
            @Override
            public void onTick(long millisUntillFinished)
            {
                timerActive = true;
            }

            @Override
            public void onFinish()
            {
                timerActive = false;
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.scn.activity_update_play_button_broadcast"));
                    // stopForeground removes the notification. As with any Android service, the
                    // instance ends only after every client has unbound.
                    stopForeground(true);
                    saveState();
                    serviceStarted = false;
                    stopSelf();
                }
            }
        };

        sleepTimer.start();
    }

    public boolean isShuffled()
    {
        return shuffled;
    }

    /**
     * Only the unshuffled copy changes here; the active queue is left untouched.
     */
    public void removeFromQueue(Song songToRemove)
    {
        if (unshuffledQueue != null)
        {
            unshuffledQueue.remove(songToRemove);
        }
    }

    /**
     * Inserts right after the current track, or appends when the queue is empty; at position 2,
     * the song lands at index 3 and every later song moves one index on. While shuffled, the song
     * is also appended to the end of the unshuffled copy.
     */
    public void addToPlayNext(Song item)
    {
        if (!queue.isEmpty())
            queue.add(songPosition + 1, item);
        else queue.add(item);

        resetProgress();

        if (shuffled)
            unshuffledQueue.add(item);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_play_next), Toast.LENGTH_SHORT).show();
    }

    /**
     * Inserts the whole list after the current track, in order, so with position 2 and three songs
     * they take indexes 3, 4 and 5.
     */
    public void addAllToPlayNext(ArrayList<Song> songs)
    {
        if (!queue.isEmpty())
            queue.addAll(songPosition + 1, songs);
        else queue.addAll(songs);
        resetProgress();

        if (shuffled)
            unshuffledQueue.addAll(songs);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_play_next), Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends to the end of the play order, and also to the unshuffled copy while shuffled.
     */
    public void addToQueue(Song item)
    {
        queue.add(item);
        resetProgress();

        if (shuffled)
            unshuffledQueue.add(item);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
    }

    public void addAllToQueue(ArrayList<Song> songs)
    {
        queue.addAll(songs);
        resetProgress();

        if (shuffled)
            unshuffledQueue.addAll(songs);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.added_to_queue), Toast.LENGTH_SHORT).show();
    }

    /**
     * RESETS SONGPROGRESS AND PROGRESSPERCENT
     */
    public void resetProgress()
    {
        progressMs = 0;
        // lastPositionMs is cleared as well, so all three progress fields start again together.
        lastPositionMs = 0;
        progressPercent = 0;
    }

    /**
     * Handles focus changes for requests made by this instance. Permanent loss pauses for good;
     * transient loss pauses and sets pausedByFocusLoss; ducking lowers the volume; a gain restores
     * full volume and resumes only playback that a transient loss had paused.
     */
    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && !mediaPlayer.isPlaying() && pausedByFocusLoss)
                {
                    mediaPlayer.start();
                    pausedByFocusLoss = false;
                    play();
                    Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                    i.putExtra("isPlaying", true);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                else if (mediaPlayer != null)
                {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            // pausedByFocusLoss is not set here, so regaining focus later does not resume
            // playback.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    pause();
                    Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                    i.putExtra("isPlaying", false);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    pausedByFocusLoss = true;
                    pause();
                    Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                    i.putExtra("isPlaying", false);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null)
                {
                    // 0.3 scales each channel to 30 percent of full amplitude until a gain sets it
                    // back to 1.0.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Shuffles in place while keeping the current track current: the old order is copied first,
     * then songPosition moves to where that song landed. If the old position was out of range, the
     * first song whose title equals currentTitle is used; with no match, the old position stays.
     * Progress counters are zeroed.
     */
    public void shuffleQueue(String currentTitle)
    {
        // The copy has to be taken before the shuffle, because unshuffleQueue swaps it back in
        // later.
        unshuffledQueue = new ArrayList<>(queue);
        Collections.shuffle(queue);
        shuffled = true;

        Log.d("AudioService", "shuffleQueue: ori songPos " + songPosition);
        //Get SongPosition in Shuffled Queue
        try
        {
            Song song = unshuffledQueue.get(songPosition);
            songPosition = queue.indexOf(song);
        }
        catch (IndexOutOfBoundsException e)
        {
            for (int i = 0; i < queue.size(); i++)
            {
                if (queue.get(i).getTitle().equals(currentTitle))
                {
                    Log.d("AudioService", "shuffleQueue: selected song " + i);
                    songPosition = i;
                    break;
                }
            }
        }
        Log.d("AudioService", "shuffleQueue: songPos after work done " + songPosition);

        progressPercent = 0;
        progressMs = 0;
        lastPositionMs = 0;
    }

    /**
     * Shuffles the same way as shuffleQueue but then plays from the first shuffled track instead
     * of following the current one.
     */
    public void shuffleAndRestart()
    {
        unshuffledQueue = new ArrayList<>(queue);
        Collections.shuffle(queue);
        shuffled = true;
        progressPercent = 0;
        progressMs = 0;
        lastPositionMs = 0;
        mediaPlayer.reset();
        playSongAt(0);
    }

    /**
     * Swaps the pre-shuffle order back in and finds the current song there, first through indexOf
     * and then by title. An out-of-range position is first recovered from the session title, in
     * the same way as in updateNotification.
     */
    public void unshuffleQueue()
    {
        Song songAt;
        try
        {
            songAt = queue.get(songPosition);
        }
        catch (IndexOutOfBoundsException e)
        {
            songPosition = 0;

            String title = mediaSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            if (title != null)
            {
                for (int q = 0; q < this.queue.size(); q++)
                {
                    if (title.equals(queue.get(q).getTitle()))
                    {
                        songPosition = q;
                        break;
                    }
                }
            }
            else
            {
                songPosition = 0;
            }
            songAt = queue.get(songPosition);
        }
        // From here on, queue and unshuffledQueue refer to the same list until the next shuffle
        // makes a fresh copy.
        queue = null;
        queue = unshuffledQueue;
        shuffled = false;
        int songPosInUnshuffled = queue.indexOf(songAt);
        if (songPosInUnshuffled != -1)
        {
            this.songPosition = songPosInUnshuffled;
        }
        else
        {
            // fall back to matching by title
            for (int q = 0; q < this.queue.size(); q++)
            {
                if (songAt.getTitle().equals(queue.get(q).getTitle()))
                {
                    this.songPosition = q;
                    // The first title match wins. When nothing matches, songPosition keeps its old
                    // value, which is now an index into the restored order.
                    return;
                }
            }
        }
    }

    public CountDownTimer getCountDownTimer()
    {
        return sleepTimer;
    }

    public long getProgressMs()
    {
        return progressMs;
    }

    public BassBoost getBassBoost()
    {
        return bassBoost;
    }

    public Virtualizer getVirtualizer()
    {
        return virtualizer;
    }

    public Equalizer getEqualizer()
    {
        return equalizer;
    }

    /**
     * Copies the client's list, so later changes to that list do not affect playback. songPosition
     * is left unchanged.
     */
    public AudioPlayService setQueue(ArrayList<Song> queue)
    {
        this.queue = new ArrayList<>(queue);
        return this;
    }

    public AudioPlayService setServiceStarted(boolean serviceStarted)
    {
        this.serviceStarted = serviceStarted;
        return this;
    }

    public boolean isTimerActive()
    {
        return timerActive;
    }

    public AudioPlayService setSongPosition(int songPosition)
    {
        this.songPosition = songPosition;
        return this;
    }

    /**
     * Sets songPosition to the first queue index whose title equals the session metadata title, or
     * 0 when none matches; duplicate titles resolve to the earliest index.
     */
    public void restoreSongPositionFromTitle()
    {
        this.songPosition = 0;

        String title = mediaSession.getController().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        if (title != null)
        {
            for (int q = 0; q < this.queue.size(); q++)
            {
                if (title.equals(queue.get(q).getTitle()))
                {
                    this.songPosition = q;
                    break;
                }
            }
        }
        else
        {
            songPosition = 0;
        }
    }

    public int getRepeatMode()
    {
        return repeatMode;
    }

    public AudioPlayService setTimerActive(boolean timerActive)
    {
        this.timerActive = timerActive;
        return this;
    }

    public int getProgressPercent()
    {
        return progressPercent;
    }

    public AudioPlayService setProgressPercent(int progressPercent)
    {
        this.progressPercent = progressPercent;
        return this;
    }

    public AudioPlayService setLastPositionMs(long lastPositionMs)
    {
        this.lastPositionMs = lastPositionMs;
        return this;
    }

    public long getLastPositionMs()
    {
        return lastPositionMs;
    }

    /**
     * Receives transport controls and media buttons routed through the session, attached only on
     * Lollipop and later, and maps them to the same player calls and broadcasts as the
     * notification buttons.
     */
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onPlay()
        {
            super.onPlay();
            // Focus is requested before anything changes, and a refusal sends no broadcast.
            if (!requestFocus()) return;
            Intent i = new Intent("com.scn.activity_update_play_button_broadcast");

            if (mediaPlayer != null && !mediaPlayer.isPlaying())
            {
                mediaPlayer.start();
                i.putExtra("isPlaying", true);
                play();
            }

            // The broadcast goes out even when the player was already playing; it then has no
            // isPlaying extra.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // The flag is consumed once and cleared, so the next real pause works normally.
            if (suppressToggle)
            {
                suppressToggle = false;
                return;
            }

            Intent i = new Intent("com.scn.activity_update_play_button_broadcast");

            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                i.putExtra("isPlaying", false);
                pause();
            }

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
        }

        @Override
        public void onSkipToNext()
        {
            super.onSkipToNext();
            playNext();
        }

        @Override
        public void onSkipToPrevious()
        {
            super.onSkipToPrevious();
            playPrevious();
        }

        @Override
        public void onCustomAction(String command, Bundle extras)
        {
            super.onCustomAction(command, extras);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            // Adds double-tap detection for the headset-hook key on top of the default play, pause
            // and skip handling. Only the first key-down of a press counts, so key-up events and
            // held keys do not count as taps.
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
            {
                KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (ke == null) return super.onMediaButtonEvent(mediaButtonEvent);

                int keyCode = ke.getKeyCode();
                int keyAction = ke.getAction();

                if (ke.getRepeatCount() == 0 && keyAction == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
                    {
                        //Double-Tap Detection Logic
                        long now = System.currentTimeMillis();
                        // Two presses less than 500 ms apart skip to the next track; for example,
                        // presses at 10,000 and 10,320 ms count as a double tap, while presses 600
                        // ms apart count as two single presses.
                        if (now - lastMediaButtonTime < 500)
                        {
                            suppressToggle = true; // ignore the pause callback that follows

                            playNext();

                            Intent i = new Intent("com.scn.activity_update_play_button_broadcast");
                            i.putExtra("isPlaying", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                            // The time is recorded after a double tap as well, so a third quick
                            // press is measured from the second one, and three presses 300 ms
                            // apart skip twice.
                            lastMediaButtonTime = now;
                            return true;
                        }
                        lastMediaButtonTime = now;
                    }
                }
            }
            // Other events go on to the default handling. A double tap is consumed above, so the
            // default handling does not skip again; it still toggles once for the first press after
            // its timeout, and suppressToggle swallows that.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };
}
