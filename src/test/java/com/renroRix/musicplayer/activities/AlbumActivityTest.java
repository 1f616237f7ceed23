/*
 * Covers the albums tab of TabActivity and the AlbumActivity it opens, against TestLibrary's two
 * albums: listing, view-mode and sort preferences, playing tracks, the favorites heart and the
 * multi-select action mode. Screens are built with Robolectric controllers. The main looper is run
 * after taps, so posted work and service calls finish before the queue, media player, playlists or
 * views are checked. openAlbum keeps its controller, so a test can later pause and resume the same
 * activity.
 */
package com.renroRix.musicplayer.activities;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renroRix.musicplayer.AlbumsFragment;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    private TestLibrary lib;
    private long earlyHours;
    private ActivityController<AlbumActivity> controller;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        // The album id is taken from a real song instead of assumed, since the media store assigns
        // it; lib.music plus "/morning.mp3" forms the file's path.
        earlyHours = MediaUtils.findSongByPath(lib.app, lib.music + "/morning.mp3").getAlbumId();
    }

    // The albums tab lists the albums; a tap opens AlbumActivity with the album's name and id.
    @Test
    public void albumsTabOpensAlbum() {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class,
                new Intent(lib.app, TabActivity.class).putExtra("SELECT_TAB", 1)).setup().get();
        RecyclerView list = albumList(tab);
        // GridLayoutManager extends LinearLayoutManager, so both checks are needed to tell the
        // plain list from the grid.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager && !(list.getLayoutManager() instanceof GridLayoutManager));
        assertEquals(Arrays.asList("Early Hours", "Live at the Hall"), texts(list, R.id.albumText));
        // Row 0 is Early Hours; the tap starts AlbumActivity carrying its name and media id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Early Hours", started.getStringExtra("ALBUM_NAME"));
        assertEquals(earlyHours, started.getLongExtra("ALBUM_ID", -1));
    }

    // ALBUM_VIEW_MODE 0 shows the grid, SORT_ALBUM_ID picks the order; the view-mode menu stores the choice.
    @Test
    public void albumsTabFollowsViewModeAndSortPreferences() {
        PreferenceManager.getDefaultSharedPreferences(lib.app).edit()
                .putInt("ALBUM_VIEW_MODE", 0).putInt("SORT_ALBUM_ID", 5).commit();
        TabActivity tab = Robolectric.buildActivity(TabActivity.class,
                new Intent(lib.app, TabActivity.class).putExtra("SELECT_TAB", 1)).setup().get();
        RecyclerView list = albumList(tab);
        // The grid has two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(Arrays.asList("Live at the Hall", "Early Hours"), texts(list, R.id.albumText));

        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_view_mode));
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 1 of the view-mode dialog switches to the list, and the choice is written back
        // under ALBUM_VIEW_MODE.
        modes.performItemClick(modes.getChildAt(1), 1, 1);
        idle();
        // The list is fetched again after the idle, so the changed layout manager is seen.
        assertFalse(albumList(tab).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(lib.app).getInt("ALBUM_VIEW_MODE", -1));
    }

    // A track tap replaces the queue with the album and plays the tapped track; a second tap jumps within it.
    // With an empty queue the bar's play button only answers; the shuffle button queues the album and plays.
    @Test
    public void trackTapPlaysAlbum() {
        AlbumActivity activity = openAlbum();
        RecyclerView list = activity.findViewById(R.id.album_recycler_view);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide"), texts(list, R.id.songTitleText));
        // Tapping Evening Tide, row 1, replaces the queue with the album's tracks in list order
        // and starts playing from index 1.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(Arrays.asList(lib.morning, lib.evening), ids(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        // Comparing data sources shows the player was given evening.mp3, not only that the
        // position moved.
        assertEquals(DataSource.toDataSource(lib.music + "/evening.mp3"), shadowOf(lib.service.getMediaPlayer()).getDataSource());
        assertTrue(lib.service.getMediaPlayer().isPlaying());
        // A second tap in the same album only moves the position to 0 and leaves the queue as it
        // is.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals(0, lib.service.getSongPosition());
        // The now-playing bar's textView4 follows the playing song.
        assertEquals("Morning Light", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());

        // Emptying the live queue makes the bar's play button show the empty-queue toast instead
        // of playing.
        lib.service.getQueue().clear();
        activity.findViewById(R.id.imageButton_play).performClick();
        assertEquals(lib.app.getString(R.string.toast_empty_queue), ShadowToast.getTextOfLatestToast());
        // The floating button queues both tracks shuffled and plays; the queue is compared as a
        // set, since shuffled order is not fixed.
        activity.findViewById(R.id.album_fab).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList(lib.morning, lib.evening)), new HashSet<>(ids(lib.service.getQueue())));
        assertTrue(lib.service.isShuffled() && lib.service.getMediaPlayer().isPlaying());
    }

    // The favorites marking: the heart adds the song to and removes it from "Favorites"; a reopened album marks it by media id.
    @Test
    public void heartTogglesFavorites() {
        AlbumActivity activity = openAlbum();
        RecyclerView list = activity.findViewById(R.id.album_recycler_view);
        // The heart on Evening Tide creates Favorites if needed and adds the song to it.
        heart(list, 1).performClick();
        idle();
        long favorites = MediaUtils.findPlaylistId(lib.app, "Favorites");
        assertEquals(Arrays.asList(lib.evening), ids(MediaUtils.queryPlaylistSongs(lib.app, favorites)));
        // Once the song is added, the heart shows the filled icon.
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(heart(list, 1).getDrawable()).getCreatedFromResId());
        // The Song object already in the service's queue is marked selected too, not only the list
        // row.
        Song queued = lib.service.getQueue().get(ids(lib.service.getQueue()).indexOf(lib.evening));
        assertTrue(queued.isSelected());
        assertEquals(147, shadowOf(activity).getResultCode());

        // A new AlbumActivity reads the marks from Favorites by media id: Morning Light's heart is
        // empty and Evening Tide's filled.
        RecyclerView reopened = openAlbum().findViewById(R.id.album_recycler_view);
        assertEquals(R.drawable.ic_favorite_border_white_24dp, shadowOf(heart(reopened, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(heart(reopened, 1).getDrawable()).getCreatedFromResId());
        // A second tap removes the song from Favorites and clears the mark on the queued Song.
        heart(reopened, 1).performClick();
        idle();
        assertTrue(MediaUtils.queryPlaylistSongs(lib.app, favorites).isEmpty());
        assertFalse(queued.isSelected());
    }

    // A long tap starts the action mode, taps then select instead of playing, and add to queue appends the selection;
    // after a resume, before the service connects again, the queue actions and the sleep timer do nothing.
    @Test
    public void actionModeAddsSelectionToQueue() throws Exception {
        AlbumActivity activity = openAlbum();
        RecyclerView list = activity.findViewById(R.id.album_recycler_view);
        // Records the queue to prove that selection taps leave it alone.
        List<Long> before = ids(lib.service.getQueue());
        // The long tap on row 1 starts the action mode and selects Evening Tide; the tap on row 0
        // then selects Morning Light instead of playing it.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        ActionMode mode = actionMode(activity);
        assertEquals("2 selected", mode.getTitle().toString());
        assertEquals(before, ids(lib.service.getQueue()));
        // The selection is appended in list order, Morning Light then Evening Tide, although
        // Evening Tide was picked first.
        mode.getMenu().performIdentifierAction(R.id.menu_mode_add_to_queue, 0);
        List<Long> expected = new ArrayList<>(before);
        expected.addAll(Arrays.asList(lib.morning, lib.evening));
        assertEquals(expected, ids(lib.service.getQueue()));
        assertEquals(lib.app.getString(R.string.added_to_queue), ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the same activity; until the main looper runs, the service
        // connection is not back, and in that gap the queue actions and the sleep timer must
        // change nothing and open no dialog.
        controller.pause().resume();
        mode.getMenu().performIdentifierAction(R.id.menu_mode_add_to_queue, 0);
        mode.getMenu().performIdentifierAction(R.id.menu_mode_play_next, 0);
        shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
        assertEquals(expected, ids(lib.service.getQueue()));
        assertNull(ShadowDialog.getLatestDialog());
        // Running the looper lets the service connect again.
        idle();

        // Two more taps after the reconnect leave no action mode stored in the activity.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertNull(actionMode(activity));
    }

    private AlbumActivity openAlbum() {
        // The controller is kept in a field, replaced on each call, so pause and resume act on the
        // album opened last.
        controller = Robolectric.buildActivity(AlbumActivity.class, new Intent(lib.app, AlbumActivity.class)
                .putExtra("ALBUM_NAME", "Early Hours").putExtra("ALBUM_ID", earlyHours)).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActionMode actionMode(AlbumActivity activity) throws Exception {
        // Reads the private actionMode field by reflection; renaming that field makes this throw
        // NoSuchFieldException.
        Field field = AlbumActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    private static RecyclerView albumList(TabActivity tab) {
        // Searches the fragments held by the tab's fragment manager; if no AlbumsFragment is
        // attached, the helper throws an AssertionError.
        for (Fragment f : tab.getSupportFragmentManager().getFragments())
            if (f instanceof AlbumsFragment)
                return f.getView().findViewById(R.id.my_recycler_view);
        throw new AssertionError("no albums fragment");
    }

    private static ImageButton heart(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageButton_favorite);
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Every row must be laid out, since findViewHolderForAdapterPosition returns null for a
        // row without a view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Converts songs to media ids, so queues and playlists compare by library row and not by Song
     * object.
     */
    static List<Long> ids(List<Song> songs) {
        List<Long> ids = new ArrayList<>();
        for (Song song : songs)
            ids.add(song.getId());
        return ids;
    }
}
