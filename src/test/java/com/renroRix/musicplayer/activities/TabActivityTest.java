/*
 * Drives TabActivity and its pages over the three-song library that TestLibrary sets up. The
 * helpers chain in a fixed order. start opens the activity on a chosen tab and drains the looper;
 * fragment picks a page by class from the support FragmentManager; list lays out that page's
 * RecyclerView; titles reads the bound rows. The tests cover a tap that plays the list, sorting
 * that persists across openings, long-tap selection, deletion seen on every page, and the recently
 * added page reached from the home grid. Every assertion on the service and media player goes
 * through the shared lib instance, which the tests build afresh each time.
 */
package com.renroRix.musicplayer.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renroRix.musicplayer.AlbumsFragment;
import com.renroRix.musicplayer.ArtistListFragment;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.TrackListFragment;
import com.renroRix.musicplayer.model.Folder;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {

    /**
     * Holds the app context, the playback service, the music folder and song ids that the tests
     * assert against; it is rebuilt before each test.
     */
    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
    }

    /**
     * The tab number travels as the SELECT_TAB extra. The looper is drained so fragments attach
     * and load their lists before the caller looks them up.
     */
    private TabActivity start(int tab) {
        Intent intent = new Intent(lib.app, TabActivity.class).putExtra("SELECT_TAB", tab);
        TabActivity activity = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first attached fragment of the given class, and fails with the class name if the
     * page was never created.
     */
    private static <T extends Fragment> T fragment(TabActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getName());
    }

    private static RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.my_recycler_view);
        // The list is measured and laid out at 1000x3000 so that view holders exist for every row.
        // Without a layout pass, findViewHolderForAdapterPosition returns null and titles would
        // throw.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads each adapter position's songTitleText, in adapter order. This relies on list()
        // having laid out every row first.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.songTitleText)).getText().toString());
        return titles;
    }

    // A tap replaces the service's queue with the list and plays the tapped song's file.
    @Test
    public void songTapPlaysTheList() {
        TabActivity activity = start(0);
        RecyclerView list = list(fragment(activity, TrackListFragment.class));
        // With no stored sort, the songs page lists the titles alphabetically.
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "River Song"), titles(list));

        // Taps the middle row, Morning Light, so the test can check that both the queue and the
        // position follow the tap.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> queue = new ArrayList<>();
        for (Song song : lib.service.getQueue()) queue.add(song.getTitle());
        assertEquals(Arrays.asList("Evening Tide", "Morning Light", "River Song"), queue);
        assertEquals(1, lib.service.getSongPosition());
        Song playing = lib.service.getQueue().get(1);
        assertEquals(lib.morning, playing.getId());
        // The shadow player's data source must be the tapped song's file path, not just its id.
        assertEquals(DataSource.toDataSource(playing.getPath()), shadowOf(lib.service.getMediaPlayer()).getDataSource());
        assertTrue(lib.service.getMediaPlayer().isPlaying());
    }

    // The sort dialog reorders the songs and keeps TRACK_SORT_ID for the next opening.
    @Test
    public void sortOrderChangesAndIsKept() {
        TabActivity activity = start(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort dialog is driven by list position: position 1 picks the second sort option,
        // which reverses the alphabetical order.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("River Song", "Morning Light", "Evening Tide"),
                titles(list(fragment(activity, TrackListFragment.class))));
        // The choice is stored in the activity's own private preferences, not the default ones,
        // and a fresh activity reads it from there.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("TRACK_SORT_ID", 0));

        activity.finish();
        // The reopened activity is new, so the matching order can only come from the stored
        // TRACK_SORT_ID.
        TabActivity again = start(0);
        assertEquals(Arrays.asList("River Song", "Morning Light", "Evening Tide"),
                titles(list(fragment(again, TrackListFragment.class))));
    }

    // A long tap selects a row; taps then toggle the selection instead of playing.
    @Test
    public void longTapSelects() {
        TabActivity activity = start(0);
        TrackListFragment tracks = fragment(activity, TrackListFragment.class);
        RecyclerView list = list(tracks);
        // The long tap on row 0 starts selection mode. The plain tap on row 2 then adds River Song
        // instead of playing it.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tracks.getSelectedCount());
        // Selected songs come back in list order: index 0 is Evening Tide and index 1 is River
        // Song.
        assertEquals("River Song", tracks.getSelectedSongs().get(1).getTitle());
        // list() is called again so the rows are re-laid out and the overlay's visibility reflects
        // the selection.
        assertEquals(View.VISIBLE, list(tracks).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected_overlay).getVisibility());
        assertFalse(lib.service.getMediaPlayer().isPlaying());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping the two selected rows again clears both, which leaves zero selected, and still
        // nothing plays.
        assertEquals(0, tracks.getSelectedCount());
        assertFalse(lib.service.getMediaPlayer().isPlaying());
    }

    // A delete from the selection takes the songs off every page, and their artist once it has no songs left.
    @Test
    public void deleteUpdatesEveryPage() {
        TabActivity activity = start(0);
        TrackListFragment tracks = fragment(activity, TrackListFragment.class);
        // Long-tapping River Song both selects it and opens the action mode whose menu carries the
        // delete item.
        list(tracks).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        // The action mode is read from the activity's private actionMode field, since the test has
        // no other handle on it.
        ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
        // Deletion first asks for confirmation; the positive button of the latest dialog confirms
        // it.
        mode.getMenu().performIdentifierAction(R.id.menu_mode_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), titles(list(tracks)));
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), titles(list(fragment(activity, TabActivity.RecentFragment.class))));
        // After River Song is gone, one album remains on the albums page. The artists page keeps
        // only The Harbour Band, so the deleted song's artist is dropped along with its last song.
        assertEquals(1, list(fragment(activity, AlbumsFragment.class)).getAdapter().getItemCount());
        List<Folder> artists = fragment(activity, ArtistListFragment.class).getAdapter().getArtists();
        assertEquals(1, artists.size());
        assertEquals("The Harbour Band", artists.get(0).getName());
    }

    // The recently added tab (home position 6) lists songs added within a week, not older ones.
    @Test
    public void recentlyAddedLeavesOutOldSongs() {
        ContentValues old = new ContentValues();
        // DATE_ADDED is in seconds, so this sets River Song's date to 8 days ago: 8 * 24 * 3600 =
        // 691200 seconds before now, one day past the week the page allows.
        old.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 8 * 24 * 3600);
        lib.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, old,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(lib.river)});

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.home_recycler_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        // Position 6 of the home grid is the recently added tile. Its count drops from three to
        // two songs because River Song is now too old.
        assertEquals("2 songs", ((TextView) grid.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.textView2)).getText().toString());
        grid.findViewHolderForAdapterPosition(6).itemView.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();

        TabActivity activity = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The intent from the home tile opens TabActivity on pager page 3, the recently added
        // page.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        RecyclerView recent = list(fragment(activity, TabActivity.RecentFragment.class));
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), titles(recent));

        // A heart on this page shows on the songs page too, where a second heart takes it out again.
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageButton_favorite).performClick();
        // The heart tapped on the recently added page's first row, Evening Tide, must show as
        // filled on the songs page's first row, which is the same song.
        ImageButton heart = list(fragment(activity, TrackListFragment.class)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageButton_favorite);
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        // The second tap removes the song again, which leaves the Favorites playlist empty.
        assertTrue(MediaUtils.queryPlaylistSongs(lib.app, MediaUtils.findPlaylistId(lib.app, "Favorites")).isEmpty());
    }
}
