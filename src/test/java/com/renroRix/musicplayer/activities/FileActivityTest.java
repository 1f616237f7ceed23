/*
 * Robolectric tests of FileActivity browsing the folders under the TestLibrary's music directory,
 * plus MediaUtils.querySongsInFolder. FileFragment.currentPath is static state shared between the
 * activity and the tests, so setUp resets it and the tests read it to see where browsing is. The
 * helpers force a layout so view holders exist, read row texts, tap rows or their overflow
 * buttons, and pick items from popup-menu windows by title.
 */
package com.renroRix.musicplayer.activities;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.renroRix.musicplayer.FileFragment;
import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        // Static, so it would otherwise carry over between tests; null starts browsing at the top
        // listing.
        FileFragment.currentPath = null;
        lib = new TestLibrary();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measured and laid out at 1000×2000 on each call so view holders exist for every row and
     * reflect the adapter's latest contents.
     */
    private static RecyclerView rows(FileActivity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.file_recycler_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /**
     * Reads one TextView per adapter row; a row without a laid-out holder makes this throw.
     */
    private static List<String> shown(FileActivity a, int id) {
        RecyclerView rv = rows(a);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            t.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        return t;
    }

    private static void tap(FileActivity a, int pos, boolean overflow) {
        View row = rows(a).findViewHolderForAdapterPosition(pos).itemView;
        (overflow ? row.findViewById(R.id.imageButton_overflow) : row).performClick();
        idle();
    }

    /**
     * The popup menu is in its own window, taken as the last root view name; every item whose
     * title equals title exactly is clicked, and no match clicks nothing.
     */
    private static void popupPick(String title) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = findList(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title))
                list.performItemClick(null, i, i);
        idle();
    }

    /**
     * Depth-first; returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> t = new ArrayList<>();
        for (Song s : songs) t.add(s.getTitle());
        return t;
    }

    // Browse into Music (Live shows as a folder with its count), tap a file to play its folder, folder menu,
    // go up (a sibling Music2's song is not counted in Music).
    @Test
    public void browsePlayFolderMenuGoUp() throws Exception {
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        idle();
        assertEquals(Arrays.asList("Music"), shown(activity, R.id.txt_title));
        // Music counts 3 songs, including River Song inside Live.
        assertEquals(Arrays.asList("3"), shown(activity, R.id.txt_file_count));

        tap(activity, 0, false);
        assertEquals(lib.music.getAbsolutePath(), FileFragment.currentPath);
        // The Live folder is listed before the two files.
        assertEquals(Arrays.asList("Live", "evening.mp3", "morning.mp3"), shown(activity, R.id.txt_title));
        assertEquals("1", shown(activity, R.id.txt_file_count).get(0));

        // Tapping evening.mp3 queues its folder's songs, Morning Light then Evening Tide, and
        // starts at index 1, the tapped file.
        tap(activity, 1, false);
        assertEquals(Arrays.asList("Morning Light", "Evening Tide"), titles(lib.service.getQueue()));
        assertEquals(1, lib.service.getSongPosition());
        assertTrue(lib.service.getMediaPlayer().isPlaying());

        tap(activity, 0, true);
        // Live's folder menu appends its song after the current queue.
        popupPick("Add to queue");
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "River Song"), titles(lib.service.getQueue()));
        tap(activity, 2, true);
        // Play next on morning.mp3 inserts it right after the playing index 1, so it lands at
        // index 2, before River Song.
        popupPick("Play next");
        assertEquals(Arrays.asList("Morning Light", "Evening Tide", "Morning Light", "River Song"), titles(lib.service.getQueue()));

        // Added after browsing began; the up action must list this new sibling folder.
        Host.addSong(lib.app, new File(lib.music.getParentFile(), "Music2/c.mp3"), "Other", "Band", "Best", "2020", "Pop", 1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_up));
        assertEquals(lib.music.getParent(), FileFragment.currentPath);
        assertEquals(Arrays.asList("Music", "Music2"), shown(activity, R.id.txt_title));
        // Music stays at 3 and Music2 has 1, so the sibling's song is not counted in Music.
        assertEquals(Arrays.asList("3", "1"), shown(activity, R.id.txt_file_count));
        // Back at the top level finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Rule: querySongsInFolder keeps only direct files without subdir and nested ones with it.
    @Test
    public void folderDepthRule() throws Exception {
        // The folder name contains an apostrophe, and the query below must still find it.
        Host.addSong(lib.app, new File(lib.music, "Band's Best/b.mp3"), "Best", "Band", "Best", "2020", "Pop", 1);
        Host.addSong(lib.app, new File(lib.music.getParentFile(), "Music2/c.mp3"), "Other", "Band", "Best", "2020", "Pop", 1);
        String music = lib.music.getAbsolutePath();
        // false gives only Music's direct files; true adds the Live and Band's Best songs but
        // still not Music2's.
        assertEquals(Arrays.asList("Evening Tide", "Morning Light"), sorted(MediaUtils.querySongsInFolder(lib.app, music, false)));
        assertEquals(Arrays.asList("Best", "Evening Tide", "Morning Light", "River Song"), sorted(MediaUtils.querySongsInFolder(lib.app, music, true)));
        assertEquals(Arrays.asList("Best"), sorted(MediaUtils.querySongsInFolder(lib.app, music + "/Band's Best", false)));
        assertEquals(Arrays.asList("River Song"), sorted(MediaUtils.querySongsInFolder(lib.app, music + "/Live", false)));
    }

    /**
     * Sorted so the assertions don't depend on the query's row order.
     */
    private static List<String> sorted(List<Song> songs) {
        List<String> t = titles(songs);
        java.util.Collections.sort(t);
        return t;
    }
}
