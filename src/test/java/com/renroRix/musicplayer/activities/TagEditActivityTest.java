/*
 * Checks TagEditActivity's save path end to end. The tests cover a song opened from the play
 * screen, a file on a card folder reached through a persisted document-tree grant, and files whose
 * tags can't be written. Each edit fills the four fields, presses done and drains the looper, with
 * AsyncTask work forced to run inline so the save completes within the test. On success, tags are
 * written into the file, the media store is updated, and the activity finishes with result 96 and
 * TITLE/ALBUM extras. When the file can't be written, only the media store takes the edit and a
 * failure toast is shown.
 */
package com.renroRix.musicplayer.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.FolderDocumentsProvider;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagEditActivityTest {

    /**
     * These read and write grant flags are the ones a persisted tree permission is taken with.
     */
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * The card folder lives under /tmp and stands apart from lib.music, so a grant on one of the
     * two folders doesn't cover the other.
     */
    @Rule
    public TemporaryFolder card = TemporaryFolder.builder().parentFolder(new File("/tmp")).build();

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        // Running each AsyncTask on the calling thread makes the tag write and the rescan finish
        // before the assertions run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Edit song from the play screen: folder grant asked once, tags written and scanned, result shown.
    @Test
    public void editFromPlayScreen() throws Exception {
        // The queue is sorted by title, so position 1 is Morning Light. Resetting the player
        // before playSongAt starts that song on a fresh player.
        lib.service.setQueue(MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE));
        lib.service.getMediaPlayer().reset();
        lib.service.playSongAt(1);
        ActivityController<PlayScreenActivity> screen = Robolectric.buildActivity(PlayScreenActivity.class).setup();
        idle();
        shadowOf(screen.get()).clickMenuItem(R.id.action_edit_song);
        // The play screen starts the editor for a result and passes the song in the SONG extra.
        // That intent is reused to build the editor.
        ShadowActivity.IntentForResult edit = shadowOf(screen.get()).getNextStartedActivityForResult();
        // The play screen is paused so that its resume after the result can show the new title.
        screen.pause();
        TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class, edit.intent).setup().get();
        assertEquals("Morning Light", text(editor, R.id.title_edit));
        assertEquals("Early Hours", text(editor, R.id.album_edit));
        assertEquals("2018", text(editor, R.id.year_edit));
        fill(editor, "Morning Glory", "Dawn", "The Harbour Band", "2019");

        // Done first raises a confirmation dialog, and its positive button goes on with the save.
        shadowOf(editor).clickMenuItem(R.id.action_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // No grant is held yet, so the editor asks for a document tree. Answering with the music
        // folder's tree lets the save continue.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.install(lib.music)));
        idle();

        assertTrue(editor.isFinishing());
        assertEquals(96, shadowOf(editor).getResultCode());
        assertEquals("Morning Glory", shadowOf(editor).getResultIntent().getStringExtra("TITLE"));
        assertEquals("Dawn", shadowOf(editor).getResultIntent().getStringExtra("ALBUM"));
        Tag tag = AudioFileIO.read(new File(lib.music, "morning.mp3")).getTag();
        assertEquals("Morning Glory", tag.getFirst(FieldKey.TITLE));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        // The media store's details for the song, entry 5, must read back the new year too, not
        // just the file tag.
        assertEquals("2019", MediaUtils.getSongDetails(lib.app, (Song) edit.intent.getParcelableExtra("SONG"))[5]);

        // The editor's result is fed back to the play screen, which then updates its song name and
        // action bar title.
        shadowOf(screen.get()).receiveResult(edit.intent, 96, shadowOf(editor).getResultIntent());
        screen.resume();
        idle();
        assertEquals("Morning Glory", text(screen.get(), R.id.play_song_name));
        assertEquals("Dawn", screen.get().getSupportActionBar().getTitle());
    }

    // On removable storage the file is rewritten through the granted tree and rescanned.
    @Test
    public void editThroughDocumentTree() throws Exception {
        File file = new File(card.getRoot(), "Music/x.mp3");
        Host.addSong(lib.app, file, "Card Song", "Mara Quist", "Card Album", "2020", "Jazz", 2);
        // A persistable grant on the card root covers Music/x.mp3, so the file is rewritten
        // through that tree.
        lib.app.getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.install(card.getRoot()), GRANT);
        TagEditActivity editor = save(file, "Card Tune", "Card Album", "Mara Quist", "2022");

        assertEquals(96, shadowOf(editor).getResultCode());
        assertEquals("Card Tune", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Card Tune", MediaUtils.findSongByPath(lib.app, file.getPath()).getTitle());
        // The file must be rewritten in place: the test checks that no copy named x.mp3 appears
        // under Helloccc beside the music folder.
        assertFalse(new File(lib.music.getParentFile(), "Helloccc/x.mp3").exists());
    }

    // A file outside the granted tree, or one the tag library cannot read, keeps its tags; the media store still
    // takes the edit and a toast tells.
    @Test
    public void fileOutsideTreeFallsBackToMediaStore() throws Exception {
        File file = new File(card.getRoot(), "Music/x.mp3");
        Host.addSong(lib.app, file, "Card Song", "Mara Quist", "Card Album", "2020", "Jazz", 2);
        // The grant here covers lib.music, not the card, so the card file lies outside every
        // granted tree.
        lib.app.getContentResolver().takePersistableUriPermission(FolderDocumentsProvider.install(lib.music), GRANT);
        TagEditActivity editor = save(file, "Card Tune", "Card Album", "Mara Quist", "2022");

        assertEquals(96, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.toast_edit_failed), ShadowToast.getTextOfLatestToast());
        // The file keeps its old title, while the store still takes the new one.
        assertEquals("Card Song", AudioFileIO.read(file).getTag().getFirst(FieldKey.TITLE));
        assertEquals("Card Tune", MediaUtils.findSongByPath(lib.app, file.getPath()).getTitle());

        File broken = new File(lib.music, "broken.mp3");
        Host.addSong(lib.app, broken, "Broken", "Mara Quist", "Card Album", "2020", "Jazz", 2);
        // Three bytes replace the audio so that the tag library can't read the file.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // The toast is cleared so that the next assertion sees only this save's toast, not the
        // earlier one.
        ShadowToast.reset();
        save(broken, "Mended", "Card Album", "Mara Quist", "2022");
        assertEquals(editor.getString(R.string.toast_edit_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Mended", MediaUtils.findSongByPath(lib.app, broken.getPath()).getTitle());
    }

    /**
     * Opens the editor on the stored song for the file, fills the fields, presses done without any
     * confirmation dialog, and asserts that the editor finished.
     */
    private TagEditActivity save(File file, String title, String album, String artist, String year) {
        Intent intent = new Intent(lib.app, TagEditActivity.class).putExtra("SONG", MediaUtils.findSongByPath(lib.app, file.getPath()));
        TagEditActivity editor = Robolectric.buildActivity(TagEditActivity.class, intent).setup().get();
        fill(editor, title, album, artist, year);
        shadowOf(editor).clickMenuItem(R.id.action_done);
        idle();
        assertTrue(editor.isFinishing());
        return editor;
    }

    /**
     * The fields are filled in the order title, album, artist and year, which matches the order of
     * the callers' arguments.
     */
    private static void fill(Activity editor, String title, String album, String artist, String year) {
        ((TextView) editor.findViewById(R.id.title_edit)).setText(title);
        ((TextView) editor.findViewById(R.id.album_edit)).setText(album);
        ((TextView) editor.findViewById(R.id.artist_edit)).setText(artist);
        ((TextView) editor.findViewById(R.id.year_edit)).setText(year);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
