/*
 * Runs AudioPlayService on the Robolectric main looper with the library that TestLibrary provides,
 * whose unshuffled queue is Morning Light, Evening Tide, River Song. Each test drives playback
 * through a different entry point, such as direct calls, onStartCommand actions, broadcasts,
 * notification views, focus callbacks or the media session, and then checks the queue position and
 * whether the MediaPlayer is playing. Posted work and playback progress advance only when idle
 * moves the looper, so every action is followed by idling.
 */
package com.renroRix.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayServiceTest {

    private TestLibrary lib;
    private AudioPlayService s;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        s = lib.service;
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void play(int position) {
        // reset puts the player back in its initial state whatever the previous step left, so
        // playSongAt can set a new source. idle(0) then runs the posted work without moving the
        // clock.
        s.getMediaPlayer().reset();
        s.playSongAt(position);
        idle(0);
    }

    private boolean playing() {
        return s.getMediaPlayer().isPlaying();
    }

    private String current(AudioPlayService service) {
        // Reads the title at the service's current position in its live queue, so it follows
        // shuffles and skips.
        return service.getQueue().get(service.getSongPosition()).getTitle();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    private void send(Intent intent) {
        lib.app.sendBroadcast(intent);
        idle(0);
    }

    private void command(String action) {
        // Calls onStartCommand on this instance directly instead of starting the service, so the
        // action is handled by s itself.
        s.onStartCommand(new Intent(lib.app, AudioPlayService.class).setAction(action), 0, 1);
        idle(0);
    }

    // Queue, position, seek time, repeat and shuffle are saved and a new service instance restores them.
    @Test
    public void newServiceRestoresSavedQueue() {
        play(1);
        // One second of playback gives a seek time of at least 1000 ms to save.
        idle(1);
        // shuffleQueue takes the current title, and Evening Tide stays the current song after the
        // reorder.
        s.shuffleQueue("Evening Tide");
        assertEquals("Evening Tide", current(s));
        List<String> shuffled = titles(s.getQueue());
        s.setRepeatMode(1);
        int seekTime = s.getMediaPlayer().getCurrentPosition();
        assertTrue(seekTime >= 1000);
        // The first instance is destroyed before the second is created, so the restored values can
        // only come from what was saved.
        s.onDestroy();

        AudioPlayService again = Robolectric.buildService(AudioPlayService.class).create().get();
        assertEquals(shuffled, titles(again.getQueue()));
        assertEquals("Evening Tide", current(again));
        // The restored instance has already loaded the current song's file into its player, at the
        // saved seek time.
        assertEquals(DataSource.toDataSource(new java.io.File(lib.music, "evening.mp3").getPath()),
                shadowOf(again.getMediaPlayer()).getDataSource());
        assertEquals(seekTime, again.getMediaPlayer().getCurrentPosition());
        assertEquals(1, again.getRepeatMode());
        assertTrue(again.isShuffled());
        // Unshuffling restores the original order and keeps Evening Tide current, which puts it at
        // position 1.
        again.unshuffleQueue();
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "River Song"), titles(again.getQueue()));
        assertEquals(1, again.getSongPosition());
    }

    // The notification's next, previous, play/pause and close buttons drive the service.
    @Test
    public void notificationButtons() {
        play(0);
        // Starting playback queued a start of the service. Handing that intent to onStartCommand
        // lets the service post notification 921.
        s.onStartCommand(shadowOf(lib.app).getNextStartedService(), 0, 1);
        NotificationManager nm = (NotificationManager) lib.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(921);
        // The RemoteViews are inflated into a real view so that their buttons can be clicked as a
        // user would click them.
        View view = notification.contentView.apply(lib.app, new FrameLayout(lib.app));

        view.findViewById(R.id.notification_base_next).performClick();
        idle(0);
        assertEquals("Evening Tide", current(s));
        assertTrue(playing());
        view.findViewById(R.id.notification_base_previous).performClick();
        idle(0);
        assertEquals("Morning Light", current(s));
        // The play button toggles: the first press pauses and the second resumes.
        view.findViewById(R.id.notification_base_play).performClick();
        idle(0);
        assertFalse(playing());
        view.findViewById(R.id.notification_base_play).performClick();
        idle(0);
        assertTrue(playing());
        view.findViewById(R.id.notification_base_collapse).performClick();
        idle(0);
        assertFalse(playing());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    // The service actions sent by the widget and the media-button receiver go through onStartCommand.
    @Test
    public void startCommandActions() {
        // With nothing playing yet, play_pause starts the first song of the queue.
        command("com.scn.play_pause");
        assertTrue(playing());
        assertEquals("Morning Light", current(s));
        command("com.scn.next");
        assertEquals("Evening Tide", current(s));
        command("com.scn.previous");
        // The first previous goes from Evening Tide to Morning Light, and the second wraps round
        // to River Song, the last song.
        command("com.scn.previous");
        assertEquals("River Song", current(s));
        assertTrue(playing());
        command("com.scn.play_pause");
        assertFalse(playing());
    }

    // Pulling the headset (state 0) or noisy audio pauses; plugging it in (state 1) does not.
    @Test
    public void headsetUnplugAndNoisyPause() {
        play(0);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(playing());
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertFalse(playing());
        // A fresh play ensures that the noisy broadcast, not the earlier unplug, is what pauses
        // playback.
        play(1);
        send(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(playing());
    }

    // Focus loss branches: duck lowers the volume, transient loss resumes on gain, permanent loss or an unplug in between does not.
    @Test
    public void audioFocusChanges() {
        play(0);
        MediaPlayer mp = s.getMediaPlayer();
        // Ducking keeps playback running at volume 0.3, and the next gain sets it back to 1.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, shadowOf(mp).getLeftVolume(), 0.001f);
        assertTrue(playing());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0.001f);
        // A transient loss pauses and remembers to resume, so the following gain restarts
        // playback. After a permanent loss, gain does nothing.
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());

        // play_pause restarts playback. An unplug during the transient loss that follows then
        // cancels the pending resume.
        command("com.scn.play_pause");
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
    }

    // When the focus request is refused nothing starts playing.
    @Test
    public void refusedFocusPlaysNothing() {
        AudioManager am = (AudioManager) lib.app.getSystemService(Context.AUDIO_SERVICE);
        // The shadow audio manager answers focus requests with failure. The command, the broadcast
        // and the direct playSongAt are then each expected to leave the player stopped.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        command("com.scn.play_pause");
        assertFalse(playing());
        send(new Intent("com.scn.play_pause"));
        assertFalse(playing());
        play(1);
        assertFalse(playing());
    }

    // A double tap of the headset hook, as the system hands it to the session, skips exactly one song and keeps playing; the next single press pauses.
    @Test
    public void headsetDoubleTapSkips() throws Exception {
        play(0);
        // The private mediaSession field is read by reflection to reach the platform session's
        // callback stub, so the presses enter through the same binder callback the system uses.
        MediaSessionCompat compat = ReflectionHelpers.getField(s, "mediaSession");
        ISessionCallback system = ReflectionHelpers.getField(compat.getMediaSession(), "mCbStub");
        press(system);
        press(system);
        // Two presses in quick succession count as a double tap. Idling 1 s runs whatever the
        // presses posted, and only one skip results.
        idle(1);
        assertEquals("Evening Tide", current(s));
        assertTrue(playing());
        Thread.sleep(600); // the service times presses by the wall clock, which idling does not move
        press(system);
        idle(1);
        assertEquals("Evening Tide", current(s));
        assertFalse(playing());
    }

    // One press of the headset hook, down and up, handed to the platform session as the system hands it.
    private void press(ISessionCallback system) throws Exception {
        // Each press sends ACTION_DOWN and then ACTION_UP for KEYCODE_HEADSETHOOK inside an
        // ACTION_MEDIA_BUTTON intent, with the fixed caller values shown, sequence 0 and no result
        // receiver.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            system.onMediaButton("android", 0, 1000, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), 0, null);
        idle(0);
    }

    // At the end of the queue repeat off stops, repeat all wraps to the first song, repeat one replays the song.
    @Test
    public void repeatModesAtEndOfQueue() {
        // Three seconds of idling is enough for the last song to finish, so the completion
        // handling decides what plays next.
        play(2);
        idle(3);
        assertEquals("River Song", current(s));
        assertFalse(playing());
        // The results below show that repeat mode 1 is repeat all and mode 2 is repeat one.
        s.setRepeatMode(1);
        play(2);
        idle(3);
        assertEquals("Morning Light", current(s));
        assertTrue(playing());
        s.setRepeatMode(2);
        play(2);
        idle(3);
        assertEquals("River Song", current(s));
        assertTrue(playing());
    }

    // The sleep timer pauses playback and stops the service when it runs out.
    @Test
    public void sleepTimerPausesPlayback() {
        // Repeat one keeps the song looping, so only the timer can stop playback.
        s.setRepeatMode(2);
        play(0);
        // A timer length of 1 runs out between the 30 s and 61 s marks, which fits one minute of
        // looper time.
        s.startSleepTimer(1);
        idle(30);
        assertTrue(s.isTimerActive());
        assertTrue(playing());
        idle(31);
        assertFalse(s.isTimerActive());
        assertFalse(playing());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
