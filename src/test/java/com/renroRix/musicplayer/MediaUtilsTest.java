/*
 * Checks MediaUtils' static helpers against the three-song library that TestLibrary builds before
 * each test. It covers text formatting, seek-bar arithmetic, playlist membership and calls that
 * must fail without effect. Songs are fetched by id through queryAllSongs, so each Song carries
 * the fields the media store holds. Playlist rows are read straight from the media store's members
 * table, so play orders are checked and not only titles.
 */
package com.renroRix.musicplayer;

import android.database.Cursor;
import android.provider.MediaStore;

import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
public class MediaUtilsTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
    }

    private Song song(long id) {
        // Looks the song up among every library song rather than building one, so the Song has the
        // path and fields stored for it; the sort order passed does not matter for the search.
        for (Song s : MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE))
            if (s.getId() == id)
                return s;
        // An unknown id fails the test at once instead of handing null to the code under test.
        throw new AssertionError("no song " + id);
    }

    /** Audio ids and play orders of the playlist's members, in play order. */
    private List<List<Long>> members(long playlist) {
        List<List<Long>> rows = new ArrayList<>();
        // Sorting by PLAY_ORDER makes the list follow play order whatever order the rows were
        // inserted in; each row becomes a pair of audio id and play order.
        Cursor c = lib.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlist),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        while (c.moveToNext())
            rows.add(Arrays.asList(c.getLong(0), c.getLong(1)));
        c.close();
        return rows;
    }

    // Rule: durations, file sizes and song counts as the lists and the song details show them.
    @Test
    public void formatting() {
        assertEquals("0:00", MediaUtils.formatDuration(0));
        // 65 999 ms is 65.999 s; the fraction is dropped, giving 65 s, shown as 1:05 and not
        // rounded up to 1:06.
        assertEquals("1:05", MediaUtils.formatDuration(65_999));
        assertEquals("12:00", MediaUtils.formatDuration(720_000));
        // Past an hour an hours field appears: 4 520 000 ms = 4520 s = 1 h 15 min 20 s.
        assertEquals("1:15:20", MediaUtils.formatDuration(4_520_000));

        // Sizes use powers of 1024 with two decimals: 1536 / 1024 = 1.50 KB, 5 242 880 = 5 ×
        // 1024², 2 147 483 648 = 2 × 1024³.
        assertEquals("1.50 KB", MediaUtils.formatFileSize(1536L));
        assertEquals("5.00 MB", MediaUtils.formatFileSize(5_242_880L));
        assertEquals("2.00 GB", MediaUtils.formatFileSize(2_147_483_648L));

        // The count text comes from app resources, so it needs a Context; 1 takes the singular
        // form.
        assertEquals("1 song", MediaUtils.formatSongCount(lib.app, 1));
        assertEquals("3 songs", MediaUtils.formatSongCount(lib.app, 3));
    }

    // Rule: the seek bar's percent of a song and the position a percent stands for, in whole seconds.
    @Test
    public void percentRules() {
        // Both times are cut to whole seconds first: 90 / 215 = 41.86 %, which truncates to 41,
        // while the raw milliseconds would give 42.
        assertEquals(41, MediaUtils.getPercent(90_500, 215_000));
        assertEquals(100, MediaUtils.getPercent(215_000, 215_000));
        // A zero length yields 0 and not a division by zero.
        assertEquals(0, MediaUtils.getPercent(0, 0));
        // 50 % of 215 s is 107.5 s; dropping the half second gives 107 000 ms.
        assertEquals(107_000, MediaUtils.percentOf(50, 215_000));
        assertEquals(215_000, MediaUtils.percentOf(100, 215_000));
    }

    // Rule: songs added one by one, in bulk or appended take increasing play orders after the existing members.
    @Test
    public void playOrderFollowsExistingMembers() {
        long road = MediaUtils.createPlaylist(lib.app, "Road");
        // -1 is the failure value of createPlaylist, the same value harmlessMistakes passes as a
        // playlist id.
        assertTrue(road != -1);
        assertTrue(MediaUtils.addSongToPlaylist(lib.app, road, song(lib.river), "added"));
        // The message argument is the toast text shown on success.
        assertEquals("added", ShadowToast.getTextOfLatestToast());
        MediaUtils.addSongsToPlaylist(lib.app, road, new ArrayList<>(Arrays.asList(song(lib.morning), song(lib.evening))), "two");
        // appendSongsToPlaylist takes its arguments in another order than addSongsToPlaylist, with
        // the Context last.
        MediaUtils.appendSongsToPlaylist(road, new ArrayList<>(Arrays.asList(song(lib.evening), song(lib.river))), lib.app);
        // River Song gets 1, the bulk add gives Morning Light 2 and Evening Tide 3, and the append
        // continues at 4 and 5; songs already in the playlist are added again, not skipped.
        assertEquals(Arrays.asList(Arrays.asList(lib.river, 1L), Arrays.asList(lib.morning, 2L), Arrays.asList(lib.evening, 3L),
                Arrays.asList(lib.evening, 4L), Arrays.asList(lib.river, 5L)), members(road));
        // The count includes the repeated rows, five in all.
        assertEquals(5, MediaUtils.countPlaylistMembers(road, lib.app));
    }

    // Rule: harmless mistakes pass quietly: the "not found" playlist -1 (as a failed create gives it), an empty share, a song without a path.
    @Test
    public void harmlessMistakes() {
        // Toasts from earlier calls are cleared, so the null check below proves these calls showed
        // none.
        ShadowToast.reset();
        assertEquals(-1, MediaUtils.findPlaylistId(lib.app, "Nowhere"));
        assertEquals(0, MediaUtils.countPlaylistMembers(-1, lib.app));
        // With playlist -1 neither the add nor the remove succeeds or shows its message.
        assertFalse(MediaUtils.addSongToPlaylist(lib.app, -1, song(lib.morning), "added"));
        assertFalse(MediaUtils.removeSongFromPlaylist(lib.app, -1, song(lib.morning), "removed", true));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(-1, MediaUtils.indexOfPath(MediaUtils.queryAllSongs(lib.app, null), "/nowhere.mp3"));

        // An empty list starts no share activity at all.
        MediaUtils.shareSongs(lib.app, new ArrayList<Song>());
        assertNull(shadowOf(lib.app).getNextStartedActivity());
        Song pathless = new Song(0, "Ghost", "Nobody", null, 0, lib.morning, false, 0, "None", 0);
        // A song whose path is null is not deleted and not returned, and the count of three that
        // follows shows no library row went missing.
        assertTrue(MediaUtils.deleteSongs(lib.app, new ArrayList<>(Arrays.asList(pathless))).isEmpty());
        assertEquals(3, MediaUtils.queryAllSongs(lib.app, null).size());
    }
}
