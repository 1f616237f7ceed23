/*
 * Tests the search screen. Queries typed into the toolbar SearchView filter the songs list, a tap
 * plays the filtered results, and long-tap options act on one song. search() sets the query, lays
 * the list out and returns the shown titles in order, so each assertion compares the filter's
 * exact output. longTapPick answers the options dialog by index, and the shared service and store
 * are checked afterwards.
 */
package com.renroRix.musicplayer.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private TestLibrary lib;
    private SearchActivity activity;
    private RecyclerView rv;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        rv = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> search(String query) {
        SearchView view = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar_search)).getMenu()
                .findItem(R.id.action_search_menu).getActionView();
        // Passing false sets the text without submitting it, so filtering runs on the text change
        // alone.
        view.setQuery(query, false);
        idle();
        // Laid out by hand, because view holders exist only after layout.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            t.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.songTitleText)).getText().toString());
        return t;
    }

    /**
     * Long-taps a row and picks option which: 0 plays next, 1 adds to the queue, 2 adds to a
     * playlist and 3 shares.
     */
    private void longTapPick(int row, int which) {
        rv.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private static List<String> titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) t.add(s.getTitle());
        return t;
    }

    // The query filters title, artist and path without case; a tap plays the filtered list.
    @Test
    public void filterAndPlay() {
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "River Song"), search(""));
        assertEquals(Arrays.asList("Morning Light"), search("LIGHT"));
        // No title contains harbour, so these two matches come from a field other than the title.
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), search("harbour"));
        // Only a path can match a query with slashes, and only River Song's path does.
        assertEquals(Arrays.asList("River Song"), search("/live/"));
        assertEquals(Arrays.asList(), search("zebra"));
        // ing matches Evening and Morning but not River Song.
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), search("ing"));
        // Row 1 is Morning Light. The queue becomes only the two songs shown, with position 1.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), titles(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        assertTrue(lib.service.getMediaPlayer().isPlaying());
    }

    // Long-tap options play next, add to queue, add to playlist and share the tapped song.
    @Test
    public void longTapOptions() {
        long trip = MediaUtils.createPlaylist(lib.app, "Road Trip");
        search("river");
        ArrayList<Song> before = new ArrayList<>(lib.service.getQueue());
        longTapPick(0, 0);
        // Play next inserts the song right after the current position.
        assertEquals("River Song", lib.service.getQueue().get(lib.service.getSongPosition() + 1).getTitle());
        longTapPick(0, 1);
        // Add to queue appends at the end, so the queue grows by two in total and its last entry
        // is River Song.
        assertEquals(before.size() + 2, lib.service.getQueue().size());
        assertEquals("River Song", lib.service.getQueue().get(before.size() + 1).getTitle());

        longTapPick(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(Arrays.asList("River Song"), titles(MediaUtils.queryPlaylistSongs(lib.app, trip)));

        longTapPick(0, 3);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a content URI under the app's provider authority whose path ends in
        // the song's file name.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renroRix.musicplayer.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("river.mp3"));
    }
}
