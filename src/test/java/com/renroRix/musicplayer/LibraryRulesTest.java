/*
 * Exercises three library rules outside any service: SongAdapter.syncSongs against a RecyclerView,
 * the offsets GridSpacingDecoration gives grid cells, and the launch counting and buttons of
 * AppRater's rate prompt. Lists are laid out in a fixed 1000 by 3000 box so every row is bound and
 * can be found by adapter position. The rate-prompt tests read and seed the apprater preferences
 * directly, setting the launch count and the first-launch time before each launch.
 */
package com.renroRix.musicplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.renroRix.musicplayer.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /**
     * A context themed with AppTheme so the row layouts inflate. It also implements the adapter's
     * listener, and every callback ignores its event.
     */
    private static class Listener extends ContextThemeWrapper implements FavoriteSongAdapter.SongActionListener {
        Listener() {
            super(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        }
        public void onSongLongClick(Song song, int position) { }
        public void onSongClick(ArrayList<Song> songs, int position) { }
        public void onFavoriteClick(Song song, int position) { }
    }

    private static ArrayList<Song> songs(String... titles) {
        ArrayList<Song> list = new ArrayList<>();
        for (String title : titles)
            list.add(new Song(1, title, "Artist", "/music/" + title + ".mp3", 1000, title.charAt(0), false, 1, "Album", 0));
        return list;
    }

    private static List<String> shown(RecyclerView list) {
        // Measuring, then laying out with a 3000-pixel height, binds every row, so
        // findViewHolderForAdapterPosition finds a holder for each position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.songTitleText)).getText().toString());
        return titles;
    }

    // Rule: syncSongs removes, inserts and reorders rows so the adapter shows exactly the new list.
    @Test
    public void syncSongsMatchesTheNewList() {
        Listener context = new Listener();
        ArrayList<Song> all = songs("A", "B", "C", "D");
        SongAdapter adapter = new SongAdapter(context, all);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        assertEquals(Arrays.asList("A", "B", "C", "D"), shown(list));

        // D moves to the front, E is inserted, C is removed, and B and A are reordered. The
        // original list still holds its four songs afterwards.
        adapter.syncSongs(songs("D", "E", "B", "A"));
        assertEquals(Arrays.asList("D", "E", "B", "A"), shown(list));
        assertEquals(4, all.size());
        // An empty list clears every row, and a later sync fills the rows again from nothing.
        adapter.syncSongs(songs());
        assertEquals(0, adapter.getItemCount());
        adapter.syncSongs(songs("C", "A"));
        assertEquals(Arrays.asList("C", "A"), shown(list));
    }

    /**
     * Lays out the given number of cells in a grid with the decoration and returns each cell's
     * offsets as left, top, right and bottom.
     */
    private static int[][] offsets(int spanCount, int spacing, boolean includeEdge, int items) {
        Context context = new Listener();
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, spanCount));
        grid.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge));
        grid.setAdapter(new Cells(items));
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        int[][] result = new int[items][];
        for (int i = 0; i < items; i++) {
            Rect rect = new Rect();
            grid.getLayoutManager().calculateItemDecorationsForChild(grid.findViewHolderForAdapterPosition(i).itemView, rect);
            result[i] = new int[]{rect.left, rect.top, rect.right, rect.bottom};
        }
        return result;
    }

    private static class Cells extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int items;
        Cells(int items) { this.items = items; }
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        public int getItemCount() { return items; }
    }

    // Rule: GridSpacingDecoration splits the spacing between columns, with outer edges and the first row as chosen.
    @Test
    public void gridSpacingOffsets() {
        // With edges, 2 columns and spacing 10, column 0 gets left 10 and right 5 and column 1
        // gets left 5 and right 10, so the two inner halves add up to one gap of 10. Only the
        // first row gets a top of 10, and every cell gets a bottom of 10.
        assertArrayEquals(new int[][]{{10, 10, 5, 10}, {5, 10, 10, 10}, {10, 0, 5, 10}, {5, 0, 10, 10}},
                offsets(2, 10, true, 4));
        // Without edges, 3 columns and spacing 12, the outer sides get 0 and each inner gap adds
        // up to 12: 8 + 4 between columns 0 and 1, and 4 + 8 between columns 1 and 2. Only rows
        // after the first get a top of 12, and no cell gets a bottom.
        assertArrayEquals(new int[][]{{0, 0, 8, 0}, {4, 0, 4, 0}, {8, 0, 0, 0}, {0, 12, 8, 0}, {4, 12, 4, 0}, {8, 12, 0, 0}},
                offsets(3, 12, false, 6));
    }

    private static AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    private static AlertDialog launch(Context context) {
        // Comparing with the dialog shown before the call means only a prompt opened by this call
        // counts; in every other case null is returned.
        Dialog before = ShadowDialog.getLatestDialog();
        AppRater.maybeShowRatePrompt(context);
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest != null && latest.isShowing() ? (AlertDialog) latest : null;
    }

    // Rule: the rate prompt needs 14 launches and a day since the first one.
    @Test
    public void ratePromptThresholds() {
        AppCompatActivity activity = activity();
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        // Within the first day no count shows the prompt, not even past 14, though every launch is
        // still counted.
        for (int i = 0; i < 20; i++)
            assertNull(launch(activity));
        assertEquals(20, prefs.getLong("launch_count", 0));

        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        // Seeded with 12 and a first launch two days back, launch 13 shows nothing and launch 14
        // shows the prompt, while the seeded date stays unchanged.
        prefs.edit().putLong("launch_count", 12).putLong("date_firstlaunch", twoDaysAgo).commit();
        assertNull(launch(activity));
        assertTrue(launch(activity) != null);
        assertEquals(14, prefs.getLong("launch_count", 0));
        assertEquals(twoDaysAgo, prefs.getLong("date_firstlaunch", 0));
    }

    // Rule: "Remind later" restarts the count; "Rate now" opens the store and stops both prompt and count.
    @Test
    public void ratePromptButtons() {
        AppCompatActivity activity = activity();
        SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        prefs.edit().putLong("launch_count", 20).putLong("date_firstlaunch", twoDaysAgo).commit();
        // The neutral button resets launch_count to 0, so the next launch counts 1, records a new
        // first-launch time and shows nothing.
        launch(activity).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper lets whatever the click posted run before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertNull(launch(activity));
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertTrue(prefs.getLong("date_firstlaunch", 0) > twoDaysAgo);

        prefs.edit().putLong("launch_count", 20).putLong("date_firstlaunch", twoDaysAgo).commit();
        // The positive button sets dontshowagain and starts a store intent for the app. Afterwards
        // a launch shows no prompt, yet it still moves the count from 20 to 21.
        launch(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertEquals("market://details?id=APP_PACKAGE_ID", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(launch(activity));
        assertEquals(21, prefs.getLong("launch_count", 0));
    }
}
