/*
 * Robolectric tests that take the artist list from TabActivity into ArtistActivity against a fresh
 * TestLibrary built in setUp. The first test checks the list order, the extras a tap sends, and
 * the queue an action-mode selection builds. The second opens ArtistActivity with those same
 * extras and follows one screen through its album and song lists, favorite marks, playback, album
 * navigation, shuffle and the sleep-timer dialog. Both tests read playback state from lib.service,
 * so each step's assertions depend on the queue and player the previous step left behind.
 */
package com.renroRix.musicplayer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;

import com.renroRix.musicplayer.ArtistListFragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import host.Host;

import static com.renroRix.musicplayer.activities.AlbumActivityTest.idle;
import static com.renroRix.musicplayer.activities.AlbumActivityTest.ids;
import static com.renroRix.musicplayer.activities.AlbumActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistActivityTest {

    /**
     * Rebuilt before every test; its app, music folder, service and song ids (river, morning,
     * evening) are the state all assertions read.
     */
    private TestLibrary lib;
    /**
     * A Song object, not an id, kept for its artist id, album id and path; lib.morning is the
     * matching id compared against queue ids.
     */
    private Song morning;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        // lib.music is a File, so the path is joined with "/" to match the stored path exactly.
        morning = MediaUtils.findSongByPath(lib.app, lib.music + "/morning.mp3");
    }

    // The artists tab lists the artists; a tap opens ArtistActivity with the artist's name and id;
    // a selected artist's songs, from all of the artist's albums, go to the queue.
    @Test
    public void artistsTabOpensArtist() throws Exception {
        // Adds a second artist so the list has two rows; the returned id is expected at the end of
        // the queue built further down.
        long studio = Host.addSong(lib.app, new File(lib.music, "studio.mp3"), "Studio Song", "Mara Quist", "Studio Days", "2022", "Jazz", 2);
        // SELECT_TAB 2 opens the tab holding the ArtistListFragment that the loop below looks for.
        TabActivity tab = Robolectric.buildActivity(TabActivity.class,
                new Intent(lib.app, TabActivity.class).putExtra("SELECT_TAB", 2)).setup().get();
        // The fragment is found by type; if none matches, list stays null and the next assertion
        // throws.
        RecyclerView list = null;
        for (Fragment f : tab.getSupportFragmentManager().getFragments())
            if (f instanceof ArtistListFragment)
                list = f.getView().findViewById(R.id.my_recycler_view);
        // Position 1 is The Harbour Band, the artist of the fixture's morning and evening songs,
        // which is why the tap below uses index 1.
        assertEquals(Arrays.asList("Mara Quist", "The Harbour Band"), texts(list, R.id.artistText));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent started = shadowOf(tab).getNextStartedActivity();
        assertEquals(ArtistActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("The Harbour Band", started.getStringExtra("ARTIST_NAME"));
        // A default of -1 makes a missing ARTIST_ID extra fail instead of matching by chance.
        assertEquals(morning.getArtistId(), started.getLongExtra("ARTIST_ID", -1));

        // Emptied so the assertion sees only what the action mode adds.
        lib.service.getQueue().clear();
        // A long click selects Mara Quist; the next line reads the private actionMode field by
        // reflection to run its add-to-queue item.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((ActionMode) ReflectionHelpers.getField(tab, "actionMode")).getMenu().performIdentifierAction(R.id.menu_mode_add_to_queue, 0);
        // River then Studio shows the artist's songs coming from two different albums, in that
        // order.
        assertEquals(Arrays.asList(lib.river, studio), ids(lib.service.getQueue()));
    }

    // The favorites marking: the artist's albums and songs (favorites marked), a song tap plays the list, an album tap opens it,
    // the shuffle button queues the songs into an empty queue, the sleep timer dialog has its title and waits for the service after a resume.
    @Test
    public void artistScreenPlaysSongsAndOpensAlbums() {
        long favorites = MediaUtils.getPlaylistIdOrFavorites(lib.app, "Favorites");
        // Marks Morning Light as a favorite, so its heart is expected to be filled.
        MediaUtils.addSongToPlaylist(lib.app, favorites, morning, "");
        // Same extras the artists tab sends, so the screen shows the fixture band.
        ActivityController<ArtistActivity> controller = Robolectric.buildActivity(ArtistActivity.class, new Intent(lib.app, ArtistActivity.class)
                .putExtra("ARTIST_NAME", "The Harbour Band").putExtra("ARTIST_ID", morning.getArtistId())).setup();
        ArtistActivity activity = controller.get();
        idle();
        RecyclerView albums = activity.findViewById(R.id.toolbar_recycler_view);
        RecyclerView songs = activity.findViewById(R.id.album_recycler_view);
        // The band has one album, while its songs appear with Evening Tide before Morning Light.
        assertEquals(Arrays.asList("Early Hours"), texts(albums, R.id.albumText));
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), texts(songs, R.id.songTitleText));
        // Row 1 is Morning Light, the song added to Favorites above.
        ImageButton heart = songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageButton_favorite);
        assertEquals(R.drawable.ic_favorite_white_24dp, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // Tapping row 1 queues the whole shown list in order and starts at index 1, so the queue
        // is evening, morning with position 1.
        songs.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(Arrays.asList(lib.evening, lib.morning), ids(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        // The player's data source is Morning Light's file, which shows the tapped song was loaded
        // rather than just queued.
        assertEquals(DataSource.toDataSource(morning.getPath()), shadowOf(lib.service.getMediaPlayer()).getDataSource());
        assertTrue(lib.service.getMediaPlayer().isPlaying());

        // An album tap starts AlbumActivity with the album's name and the same album id MediaUtils
        // reports for morning.
        albums.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Early Hours", started.getStringExtra("ALBUM_NAME"));
        assertEquals(morning.getAlbumId(), started.getLongExtra("ALBUM_ID", -1));

        // The shuffle button is tested on an empty queue.
        lib.service.getQueue().clear();
        activity.findViewById(R.id.artist_fab).performClick();
        idle();
        // Compared as sets because shuffling leaves the order unfixed.
        assertEquals(new HashSet<>(Arrays.asList(lib.morning, lib.evening)), new HashSet<>(ids(lib.service.getQueue())));
        assertTrue(lib.service.isShuffled() && lib.service.getMediaPlayer().isPlaying());

        // The first menu click opens a dialog whose title is the sleep_timer_disable string.
        shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
        assertEquals(activity.getString(R.string.sleep_timer_disable), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        Dialog timer = ShadowDialog.getLatestDialog();
        // After a pause and resume, a second click creates no new dialog, so the latest one is
        // still the same instance.
        controller.pause().resume();
        shadowOf(activity).clickMenuItem(R.id.action_sleep_timer);
        assertSame(timer, ShadowDialog.getLatestDialog());
    }
}
