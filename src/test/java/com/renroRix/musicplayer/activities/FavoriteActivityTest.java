/*
 * Robolectric tests of FavoriteActivity over the Favorites playlist, which setUp fills with river,
 * morning and evening in that play order. The tests drive the RecyclerView with taps, synthetic
 * drag and swipe gestures, and a row menu dialog. They then check the shown titles, the playlist's
 * stored members and order, and the queue and player in lib.service. open() must run after setUp
 * so the list loads the seeded playlist.
 */
package com.renroRix.musicplayer.activities;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static com.renroRix.musicplayer.activities.AlbumActivityTest.idle;
import static com.renroRix.musicplayer.activities.AlbumActivityTest.ids;
import static com.renroRix.musicplayer.activities.AlbumActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

    private TestLibrary lib;
    /**
     * Id of the Favorites playlist; the order songs are added in setUp becomes its play order.
     */
    private long favorites;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        favorites = MediaUtils.getPlaylistIdOrFavorites(lib.app, "Favorites");
        // Paths are relative to lib.music, and the array order fixes the play order the tests
        // expect.
        for (String path : new String[]{"Live/river.mp3", "morning.mp3", "evening.mp3"})
            MediaUtils.addSongToPlaylist(lib.app, favorites, MediaUtils.findSongByPath(lib.app, lib.music + "/" + path), "");
    }

    // The favorites marking: the Favorites playlist in play order; a tap plays it, its songs queued as favorites;
    // the shuffle button queues it into an empty queue; after a resume the sleep timer waits for the service.
    @Test
    public void listsFavoritesAndPlays() {
        RecyclerView list = open();
        assertEquals(Arrays.asList("River Song", "Morning Light", "Evening Tide"), texts(list, R.id.txt_title));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // The tap queues all three favorites in play order and starts at index 1, Morning Light.
        assertEquals(Arrays.asList(lib.river, lib.morning, lib.evening), ids(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        assertEquals(DataSource.toDataSource(lib.music + "/morning.mp3"), shadowOf(lib.service.getMediaPlayer()).getDataSource());
        assertTrue(lib.service.getMediaPlayer().isPlaying());
        // The queued Morning Light carries the selected flag, the mark for a favorite.
        assertTrue(lib.service.getQueue().get(1).isSelected());

        // Emptied so the shuffle button is tested on an empty queue.
        lib.service.getQueue().clear();
        ((FavoriteActivity) list.getContext()).findViewById(R.id.fav_fab).performClick();
        idle();
        // Set comparison because shuffled order isn't fixed.
        assertEquals(new HashSet<>(Arrays.asList(lib.river, lib.morning, lib.evening)), new HashSet<>(ids(lib.service.getQueue())));
        assertTrue(lib.service.isShuffled() && lib.service.getMediaPlayer().isPlaying());

        // This second activity is paused and resumed without idling the looper, and the menu click
        // produces no dialog at all.
        ActivityController<FavoriteActivity> unbound = Robolectric.buildActivity(FavoriteActivity.class).setup().pause().resume();
        shadowOf(unbound.get()).clickMenuItem(R.id.action_sleep_timer);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // Dragging a row by its handle stores the new play order.
    @Test
    public void dragByHandleReorders() {
        RecyclerView list = open();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View handle = row.findViewById(R.id.handle);
        // The gesture starts at the center of the first row's handle; dy of 2.4 row heights
        // carries River Song past both other rows.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getHeight() / 2f;
        gesture(list, x, y, 0, row.getHeight() * 2.4f);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "River Song"), texts(list, R.id.txt_title));
        // The new order is written to the playlist, not just the adapter.
        assertEquals(Arrays.asList(lib.morning, lib.evening, lib.river), ids(MediaUtils.queryPlaylistSongs(lib.app, favorites)));
    }

    // A swipe, or the row menu's "Remove from favorites", takes the song out of the list and the playlist (menu: and unmarks the queued song).
    @Test
    public void swipeAndMenuRemove() {
        RecyclerView list = open();
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // Starting a quarter into row 1 and moving right by the full row width is a horizontal
        // swipe that removes Morning Light.
        gesture(list, row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth(), 0);
        assertEquals(Arrays.asList("River Song", "Evening Tide"), texts(list, R.id.txt_title));
        assertEquals(Arrays.asList(lib.river, lib.evening), ids(MediaUtils.queryPlaylistSongs(lib.app, favorites)));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // River's queued Song is kept so its flag can be checked after the menu removal.
        Song river = lib.service.getQueue().get(0);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageButton_overflow_queue).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 2 of the row's dialog is the remove-from-favorites entry.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        idle();
        assertEquals(Arrays.asList("Evening Tide"), texts(list, R.id.txt_title));
        assertEquals(Arrays.asList(lib.evening), ids(MediaUtils.queryPlaylistSongs(lib.app, favorites)));
        assertFalse(river.isSelected());
        // Removal leaves result code 147 on the activity.
        assertEquals(147, shadowOf((FavoriteActivity) list.getContext()).getResultCode());
    }

    /**
     * Spreads the move over 12 MOVE events 16 ms apart, with the UP at t + 208 (13 × 16), and
     * idles after each step so the list reacts between events; for dy = 2.4h each step adds 0.2h.
     * The final two-second idle lets animations settle before the list is read.
     */
    private static void gesture(RecyclerView list, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 12, y + dy * i / 12, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 208, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Idles after setup so the seeded playlist is loaded before the list is returned.
     */
    private RecyclerView open() {
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        idle();
        return activity.findViewById(R.id.fav_recycler_view);
    }
}
