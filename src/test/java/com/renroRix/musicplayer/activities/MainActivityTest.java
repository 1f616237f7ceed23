/*
 * Robolectric tests of MainActivity's home grid, drawer and storage-permission flow against a
 * fresh TestLibrary. Tile positions are fixed (0 songs, 1 albums, 2 artists, 3 favorites, 4
 * playlists, 5 files, 6 recent), and each tile is checked for the count it shows and the screen it
 * starts for a result with request code 147. Counts change only when a result comes back, so the
 * tests change the media store directly and then deliver a result. The grid must be laid out again
 * after each refresh before its tiles can be read.
 */
package com.renroRix.musicplayer.activities;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
    }

    /**
     * Idling after setup lets posted loading finish before the grid is read.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Laid out at 1000×3000 so all seven tiles have bound view holders.
     */
    private static RecyclerView grid(MainActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.home_recycler_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        return grid;
    }

    private static String count(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textView2)).getText().toString();
    }

    /**
     * Tiles start screens for a result, so the next started-for-result intent is returned with its
     * request code.
     */
    private static ShadowActivity.IntentForResult tap(MainActivity activity, RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    // The launcher shows the library counts, the drawer, and each tile opens its screen with request 147.
    @Test
    public void homeGridShowsCountsAndOpensScreens() {
        MainActivity activity = start();
        RecyclerView grid = grid(activity);
        assertEquals("3 songs", count(grid, 0));
        assertEquals("2 albums", count(grid, 1));
        assertEquals("2 artists", count(grid, 2));
        // Tile 6 (recent) shows the same song count as tile 0.
        assertEquals("3 songs", count(grid, 6));
        // One start stores a launch count of 1 in the "apprater" preferences.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));

        ShadowActivity.IntentForResult songs = tap(activity, grid, 0);
        assertEquals(TabActivity.class.getName(), songs.intent.getComponent().getClassName());
        assertEquals(0, songs.intent.getIntExtra("SELECT_TAB", -1));
        assertEquals(147, songs.requestCode);
        // Artists opens TabActivity on tab 2, the tab ArtistActivityTest uses for the artist list.
        assertEquals(2, tap(activity, grid, 2).intent.getIntExtra("SELECT_TAB", -1));
        assertEquals(FavoriteActivity.class.getName(), tap(activity, grid, 3).intent.getComponent().getClassName());
        assertEquals(PlaylistActivity.class.getName(), tap(activity, grid, 4).intent.getComponent().getClassName());
        assertEquals(FileActivity.class.getName(), tap(activity, grid, 5).intent.getComponent().getClassName());
        ShadowActivity.IntentForResult recent = tap(activity, grid, 6);
        // Recent opens TabActivity on tab 3, also with request code 147.
        assertEquals(3, recent.intent.getIntExtra("SELECT_TAB", -1));
        assertEquals(147, recent.requestCode);
        activity.onNavigationItemSelected(activity.getNavigationView().getMenu().findItem(R.id.nav_search));
        // The drawer's search item uses a plain start, not a start for result.
        assertEquals(SearchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // Returning from a screen (request 147: a tile, or the now-playing bar) refreshes the favorites and playlist counts.
    @Test
    public void returningFromScreenRefreshesCounts() {
        MainActivity activity = start();
        RecyclerView grid = grid(activity);
        assertEquals("0 songs", count(grid, 3));
        // One playlist already exists, the Favorites playlist looked up below.
        assertEquals("1 playlists", count(grid, 4));
        long favorites = MediaUtils.findPlaylistId(activity, "Favorites");
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, lib.river);
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        // Written straight through the content resolver, so the grid still shows the old counts
        // until a result arrives.
        activity.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", favorites), member);
        MediaUtils.createPlaylist(activity, "Road");

        Intent opened = tap(activity, grid, 3).intent;
        // Even a cancelled result from the favorites tile refreshes both counts.
        shadowOf(activity).receiveResult(opened, MainActivity.RESULT_CANCELED, null);
        // Laid out again so the rebound tiles show the new counts.
        grid = grid(activity);
        assertEquals("1 songs", count(grid, 3));
        assertEquals("2 playlists", count(grid, 4));

        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, lib.morning);
        activity.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", favorites), member);
        // The now-playing bar also starts a screen; here 147 is passed as the result code, with
        // FAV_CHANGE set in the result data.
        activity.findViewById(R.id.include).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 147, new Intent().putExtra("FAV_CHANGE", true));
        assertEquals("2 songs", count(grid(activity), 3));
    }

    // Without storage the grid waits for the permission; a grant loads it, a refusal explains.
    @Test
    public void storagePermissionIsRequested() {
        // Both storage permissions are denied before the activity starts.
        shadowOf(lib.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.home_recycler_view);
        // Without permission the grid gets no adapter; the first permission requested is
        // READ_EXTERNAL_STORAGE.
        assertNull(grid.getAdapter());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // A refusal keeps the grid empty and shows the home_storage_permission toast.
        assertNull(grid.getAdapter());
        assertEquals(activity.getString(R.string.home_storage_permission), ShadowToast.getTextOfLatestToast());

        shadowOf(lib.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // After the grant, the same callback with granted results loads the grid with its song
        // count.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("3 songs", count(grid(activity), 0));
    }
}
