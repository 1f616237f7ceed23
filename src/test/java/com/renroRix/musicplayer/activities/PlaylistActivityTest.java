/*
 * Exercises the playlists screen and the per-playlist songs screen against the media store and the
 * shared service. Helpers lay out RecyclerViews by hand so that view holders exist. They answer
 * dialogs by list index or by typing into an EditText, and they read members back from the store
 * in play order. Tests go from screen actions to store checks: create, rename, play and delete a
 * playlist; open it, then play, reorder, remove and add songs; and see the row count update when
 * the list screen resumes.
 */
package com.renroRix.musicplayer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.itemtouch.ItemMoveListener;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric does not lay views out on its own. The list is measured and laid out at 1000 by
     * 2000 pixels, because findViewHolderForAdapterPosition finds no holders for unlaid rows.
     */
    private static RecyclerView list(android.app.Activity a, int id) {
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static String text(RecyclerView rv, int pos, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Every dialog these screens show is cast to the support AlertDialog, so a different dialog
     * type fails the cast.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks entry which in the latest dialog's list, passing the index as both position and id.
     */
    private static void pick(int which) {
        latest().getListView().performItemClick(null, which, which);
        idle();
    }

    private static void enter(String name) {
        AlertDialog d = latest();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Skips the first entry of getPlaylistNames and compares only what follows it; the names are
     * queried twice, once for the list and once for its length.
     */
    private List<String> playlistNames() {
        return Arrays.asList(MediaUtils.getPlaylistNames(lib.app)).subList(1, MediaUtils.getPlaylistNames(lib.app).length);
    }

    /**
     * Reads audio ids ordered by PLAY_ORDER and checks each order value against the row's 1-based
     * index, so any gap or repeat fails the test.
     */
    private List<Long> members(long playlistId) {
        List<Long> ids = new ArrayList<>();
        Cursor c = lib.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        // The store keeps play orders 1..n, removals included, so an appended song comes last.
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
            assertEquals(ids.size(), c.getInt(1));
        }
        c.close();
        return ids;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) t.add(s.getTitle());
        return t;
    }

    /**
     * Creates the playlist and appends the songs in argument order through a mutable copy of the
     * array.
     */
    private long playlistWith(String name, Song... songs) {
        long id = MediaUtils.createPlaylist(lib.app, name);
        MediaUtils.appendSongsToPlaylist(id, new ArrayList<>(Arrays.asList(songs)), lib.app);
        return id;
    }

    /**
     * Sorted by ascending title, so index 0 is Evening Tide, 1 is Morning Light and 2 is River
     * Song.
     */
    private ArrayList<Song> all() {
        return MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE + " ASC");
    }

    // Create (with an empty queue), rename, delete and play a playlist from the playlists screen; before the service
    // connects again after a resume, play and the sleep timer do nothing.
    @Test
    public void createRenamePlayDelete() {
        // Starts with nothing queued, so the unbound screen's play below can be seen to change
        // nothing.
        lib.service.getQueue().clear();
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.create_playlist_button).performClick();
        idle();
        enter("Road Trip");
        assertEquals(Arrays.asList("Road Trip"), playlistNames());
        RecyclerView rv = list(activity, R.id.recycler_view);
        assertEquals("Road Trip", text(rv, 0, R.id.albumText));
        // Creating a playlist sets result code 147 on the list activity.
        assertEquals(147, shadowOf(activity).getResultCode());

        long id = MediaUtils.findPlaylistId(lib.app, "Road Trip");
        // Indexes 1 and 2 (Morning Light and River Song) go straight into the store, so the later
        // play has content.
        MediaUtils.appendSongsToPlaylist(id, new ArrayList<>(all().subList(1, 3)), lib.app);

        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        // Long-tap options by index: 0 plays, 1 renames and 2 deletes, as the checks after each
        // pick show.
        pick(1);
        enter("Night Drive");
        // Laid out again so the row is rebound with the new name.
        rv = list(activity, R.id.recycler_view);
        assertEquals(Arrays.asList("Night Drive"), playlistNames());
        assertEquals("Night Drive", text(rv, 0, R.id.albumText));

        // A second screen is paused and resumed with no idle afterwards, so its timer click and
        // play pick happen before it reconnects.
        PlaylistActivity unbound = Robolectric.buildActivity(PlaylistActivity.class).setup().pause().resume().get();
        shadowOf(unbound).clickMenuItem(R.id.action_sleep_timer);
        list(unbound, R.id.recycler_view).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        pick(0);
        assertTrue(lib.service.getQueue().isEmpty());

        // Back on the first, connected screen, play replaces the queue with the playlist in store
        // order and starts playback.
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        pick(0);
        assertEquals(Arrays.asList("Morning Light", "River Song"), titles(lib.service.getQueue()));
        assertTrue(lib.service.getMediaPlayer().isPlaying());

        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        idle();
        // Delete takes effect with no confirmation step and removes the playlist from both the
        // store and the adapter.
        pick(2);
        assertEquals(0, playlistNames().size());
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    // A tap opens the playlist's songs, which play, reorder, leave and grow in the store; the count refreshes on return.
    @Test
    public void playlistSongsPlayReorderRemoveAdd() {
        ArrayList<Song> all = all();
        // Stored in the order River Song, Evening Tide, Morning Light, which the songs screen must
        // keep.
        long id = playlistWith("Road Trip", all.get(2), all.get(0), all.get(1));
        ActivityController<PlaylistActivity> lists = Robolectric.buildActivity(PlaylistActivity.class).setup();
        idle();
        RecyclerView rv = list(lists.get(), R.id.recycler_view);
        assertEquals("3 songs", text(rv, 0, R.id.albumTextNum));
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(lists.get()).getNextStartedActivity();
        assertEquals(PlaylistSongActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("PLAYLIST_ID", -1));
        assertEquals("Road Trip", open.getStringExtra("PLAYLIST_NAME"));

        // The list screen stays paused while the songs screen is in front, so resuming it later
        // makes it refresh the count.
        lists.pause();
        PlaylistSongActivity songs = Robolectric.buildActivity(PlaylistSongActivity.class, open).setup().get();
        idle();
        assertEquals("Road Trip", songs.getSupportActionBar().getTitle());
        RecyclerView srv = list(songs, R.id.playlist_song_recycler_view);
        assertEquals("River Song", text(srv, 0, R.id.txt_title));
        // Tapping row 1 queues the whole playlist in its order, sets the position to 1 and plays.
        srv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(Arrays.asList("River Song", "Evening Tide", "Morning Light"), titles(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        assertTrue(lib.service.getMediaPlayer().isPlaying());

        ((ItemMoveListener) srv.getAdapter()).onItemMove(0, 2);
        assertEquals(Arrays.asList(lib.evening, lib.morning, lib.river), members(id));
        srv = list(songs, R.id.playlist_song_recycler_view);
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "River Song"),
                Arrays.asList(text(srv, 0, R.id.txt_title), text(srv, 1, R.id.txt_title), text(srv, 2, R.id.txt_title)));

        // The row's overflow menu uses the same index scheme, and entry 2 removes the song from
        // the playlist.
        srv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageButton_overflow_queue).performClick();
        idle();
        pick(2);
        // The two remaining members are renumbered 1 and 2, which members() checks.
        assertEquals(Arrays.asList(lib.morning, lib.river), members(id));
        assertEquals(2, srv.getAdapter().getItemCount());

        // The menu item is fed straight to onOptionsItemSelected. The picker dialog's RecyclerView
        // is found by searching the dialog's decor view.
        songs.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_songs));
        idle();
        RecyclerView pickList = find(latest().getWindow().getDecorView());
        pickList.measure(0, 0);
        pickList.layout(0, 0, 1000, 2000);
        // Picker rows 0 and 2 are appended after the current members in picker order, so River
        // Song may appear in the playlist twice.
        pickList.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickList.findViewHolderForAdapterPosition(2).itemView.performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(lib.morning, lib.river, lib.evening, lib.river), members(id));
        assertEquals(4, srv.getAdapter().getItemCount());
        assertEquals("Added to playlist Road Trip", ShadowToast.getTextOfLatestToast());

        // Resuming the list screen rereads the member count, which is now 4.
        lists.resume();
        idle();
        assertEquals("4 songs", text(list(lists.get(), R.id.recycler_view), 0, R.id.albumTextNum));
    }

    /**
     * Depth-first search that returns the first RecyclerView in the view tree, or null if there is
     * none.
     */
    private static RecyclerView find(android.view.View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    // An empty name is not refused; the code stores a playlist with an empty name.
    @Test
    public void emptyPlaylistName() {
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.create_playlist_button).performClick();
        idle();
        enter("");
        assertEquals(Arrays.asList(""), playlistNames());
        // The unnamed playlist shows as a row like any other.
        assertEquals(1, list(activity, R.id.recycler_view).getAdapter().getItemCount());
    }
}
