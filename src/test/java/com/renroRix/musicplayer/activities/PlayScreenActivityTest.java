/*
 * Drives the play screen under Robolectric and checks that its buttons, seek bar and menu items
 * change the shared AudioPlayService and the media store. setUp fills the service queue with every
 * song sorted by title and starts the first one before the activity is built, so the screen opens
 * on a loaded song. Each step clicks a view or menu item, drains the main looper so posted work
 * runs, and then reads the screen, the service, the preferences or the store. Results from the tag
 * editor come back through receiveResult between pause and resume.
 */
package com.renroRix.musicplayer.activities;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renroRix.musicplayer.AudioPlayService;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayScreenActivityTest {

    private TestLibrary lib;
    private AudioPlayService service;
    private ActivityController<PlayScreenActivity> controller;
    private PlayScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        service = lib.service;
        // Sorting by title fixes the queue order the assertions depend on: index 0 is Evening
        // Tide, 1 is Morning Light and 2 is River Song.
        service.setQueue(MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE));
        // Resetting returns the player to its idle state before playSongAt loads index 0.
        service.getMediaPlayer().reset();
        service.playSongAt(0);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and respond before the first click.
        controller = Robolectric.buildActivity(PlayScreenActivity.class).setup();
        activity = controller.get();
        // Drains the main looper so work the activity posted during startup has run before the
        // first assertion.
        idle();
    }

    // Play/pause, next, previous (wrapping), seek, shuffle/unshuffle and the repeat cycle.
    @Test
    public void controlsDriveTheService() {
        assertEquals("Evening Tide", text(R.id.play_song_name));
        assertEquals("Early Hours", activity.getSupportActionBar().getTitle());
        // The state is recorded rather than assumed, so the two clicks below only need to flip it
        // and then restore it.
        boolean playing = service.getMediaPlayer().isPlaying();
        click(R.id.imageButton3);
        assertEquals(!playing, service.getMediaPlayer().isPlaying());
        click(R.id.imageButton3);
        assertEquals(playing, service.getMediaPlayer().isPlaying());

        click(R.id.imageButton4);
        assertEquals("Morning Light", text(R.id.play_song_name));
        // From index 1, previous goes to 0 and then wraps from 0 to the last index, 2, which is
        // River Song with its own artist and album.
        click(R.id.imageButton2);
        click(R.id.imageButton2);
        assertEquals("River Song", text(R.id.play_song_name));
        assertEquals("Mara Quist", text(R.id.play_artist_name));
        assertEquals("Live at the Hall", activity.getSupportActionBar().getTitle());

        // A paused player's position stays where the seek put it, however far the clock moves.
        service.getMediaPlayer().pause();
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // setProgress does not call onStopTrackingTouch, so the test calls it directly and the
        // activity seeks from the bar's progress; here 50 is expected to land at 1000 ms.
        bar.setProgress(50);
        activity.onStopTrackingTouch(bar);
        idle();
        assertEquals(1000, service.getMediaPlayer().getCurrentPosition());

        // Shuffling keeps the playing song current. Unshuffling restores title order, and the
        // position follows River Song back to index 2.
        click(R.id.imageButton6);
        assertTrue(service.isShuffled());
        assertEquals("River Song", service.getQueue().get(service.getSongPosition()).getTitle());
        assertEquals(activity.getString(R.string.shuffle), ShadowToast.getTextOfLatestToast());
        click(R.id.imageButton6);
        assertFalse(service.isShuffled());
        assertEquals(2, service.getSongPosition());
        assertEquals("Evening Tide", service.getQueue().get(0).getTitle());

        // Expects the mode to start at 0 and to cycle 1, 2, 0 on successive clicks, each announced
        // by a toast that names the new mode.
        int[] modes = {1, 2, 0};
        int[] toasts = {R.string.repeat_all, R.string.repeat_one, R.string.repeat_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.imageButton5);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    // Favorite, song info, sleep timer (not before the service connects again), share, feedback, queue, edit song,
    // ringtone (asks for the right, then flags the song's own row), edit album (the queued songs of the album and the title
    // bar take the new name).
    @Test
    public void menuActions() {
        ShadowActivity screen = shadowOf(activity);
        Song current = service.getQueue().get(0);
        // The first click puts the current song in the playlist named Favorites. The second click
        // empties that playlist again and clears the song's selected flag.
        screen.clickMenuItem(R.id.action_favorite);
        long favorites = MediaUtils.findPlaylistId(lib.app, "Favorites");
        assertTrue(MediaUtils.queryPlaylistSongs(lib.app, favorites).contains(current));
        screen.clickMenuItem(R.id.action_favorite);
        assertTrue(MediaUtils.queryPlaylistSongs(lib.app, favorites).isEmpty());
        assertFalse(current.isSelected());

        screen.clickMenuItem(R.id.action_song_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Evening Tide", dialogText(info, R.id.info_dialog_trackname));
        assertEquals("The Harbour Band", dialogText(info, R.id.info_dialog_artist_name));
        assertEquals("Early Hours", dialogText(info, R.id.info_dialog_albumname));
        // Duration is shown as minutes:seconds. Size is checked only for its unit, because the
        // byte count depends on the file.
        assertEquals("0:04", dialogText(info, R.id.info_dialog_duration));
        assertTrue(dialogText(info, R.id.info_dialog_size).endsWith(" KB"));
        assertEquals("2018", dialogText(info, R.id.info_dialog_year));
        assertEquals("Folk", dialogText(info, R.id.info_dialog_genrename));
        info.dismiss();

        screen.clickMenuItem(R.id.action_sleep_timer);
        Dialog timer = ShadowDialog.getLatestDialog();
        ((SeekBar) timer.findViewById(R.id.time_seekBar)).setProgress(15);
        timer.findViewById(R.id.time_button_status).performClick();
        idle();
        assertTrue(service.isTimerActive());
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(lib.app).getInt("SLEEP_TIME", 0));
        // A second click on the same button turns the timer off, so the reopened dialog offers
        // Enable again.
        timer.findViewById(R.id.time_button_status).performClick();
        timer.dismiss();
        screen.clickMenuItem(R.id.action_sleep_timer);
        assertEquals(activity.getString(R.string.enable), dialogText(ShadowDialog.getLatestDialog(), R.id.time_button_status));
        ShadowDialog.getLatestDialog().dismiss();
        // No idle runs between resume and the click, so the activity is checked before it
        // reconnects; the idle afterwards lets the reconnection finish.
        controller.pause().resume();
        screen.clickMenuItem(R.id.action_sleep_timer);
        // getLatestDialog still returns the dialog dismissed above, so false means no new dialog
        // appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();

        screen.clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_SEND, screen.getNextStartedActivity().getAction());
        screen.clickMenuItem(R.id.action_feedback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The started intent wraps the mail intent in EXTRA_INTENT. The mailto data must carry the
        // app version text.
        Intent mail = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getData().toString().startsWith("mailto:support@example.com"));
        assertTrue(mail.getData().toString().contains("App: 1.0 (1)"));

        screen.clickMenuItem(R.id.action_queue);
        assertEquals(QueueActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        screen.clickMenuItem(R.id.action_edit_song);
        ShadowActivity.IntentForResult edit = screen.getNextStartedActivityForResult();
        // The edit request code is 96, the same code the queue screen's overflow edit uses.
        assertEquals(96, edit.requestCode);
        assertEquals(current, edit.intent.getParcelableExtra("SONG"));

        AppOpsManager ops = (AppOpsManager) lib.app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS denied, the ringtone item leaves the setting unset and shows a
        // dialog whose positive button opens the system's manage-write-settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), lib.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.clickMenuItem(R.id.action_set_as_ringtone);
        assertNull(Settings.System.getString(lib.app.getContentResolver(), Settings.System.RINGTONE));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getNextStartedActivity().getAction());
        // Once the right is allowed, the ringtone becomes the song's content URI built from its
        // id, and the row found by the song's path keeps that same id.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), lib.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        screen.clickMenuItem(R.id.action_set_as_ringtone);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, current.getId()).toString(),
                Settings.System.getString(lib.app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(current.getId(), MediaUtils.findSongByPath(lib.app, current.getPath()).getId());

        screen.clickMenuItem(R.id.action_edit_album);
        ShadowActivity.IntentForResult albumEdit = screen.getNextStartedActivityForResult();
        assertEquals(95, albumEdit.requestCode);
        // The editor is built from the exact intent the play screen sent, so it edits the album
        // that screen chose.
        TagAlbumEditActivity editor = Robolectric.buildActivity(TagAlbumEditActivity.class, albumEdit.intent).setup().get();
        ((TextView) editor.findViewById(R.id.album_name_edit)).setText("Late Hours");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        // The store now reports the new name for the album id carried in the intent; -1 is only
        // the fallback if the extra were missing.
        assertEquals("Late Hours", MediaUtils.querySongsByAlbum(lib.app, albumEdit.intent.getLongExtra("album_id", -1)).get(0).getAlbum());
        // The result is delivered between pause and resume, the order in which the framework calls
        // onActivityResult before onResume.
        controller.pause();
        screen.receiveResult(albumEdit.intent, 95, shadowOf(editor).getResultIntent());
        controller.resume();
        idle();
        assertEquals("Late Hours", activity.getSupportActionBar().getTitle());
        List<String> albums = new ArrayList<>();
        for (Song song : service.getQueue()) albums.add(song.getAlbum());
        // The first two queued songs share the edited album and take its new name; River Song's
        // album is unchanged.
        assertEquals(Arrays.asList("Late Hours", "Late Hours", "Live at the Hall"), albums);
    }

    /**
     * Runs every task already due on the main looper, so work posted by a click finishes before
     * any assertion reads state.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks and then drains the looper, so the screen and the service reflect the click.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
