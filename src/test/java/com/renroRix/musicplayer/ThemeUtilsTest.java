/*
 * Checks how a stored theme index picks colors. MainActivity reads "theme_index" from the default
 * shared preferences when it starts, and ThemeUtils maps that index to color resources for the
 * window background, the navigation drawer and the toolbar. Indexes are split between ten free
 * themes and the pro themes. The tests assert the colors painted on real views as well as the
 * resource ids ThemeUtils returns.
 */
package com.renroRix.musicplayer;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.renroRix.musicplayer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    private TestLibrary lib;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
    }

    // Rule: a pro theme is stored as free length + position + 1 and paints the window, drawer and bar from the pro arrays.
    @Test
    public void storedProThemePaintsScreen() {
        // With ten free themes, pro theme 2 is stored as 10 + 2 + 1 = 13, and MainActivity exposes
        // it unchanged in its static themeIndex.
        MainActivity activity = start(10 + 2 + 1);
        assertEquals(13, MainActivity.themeIndex);
        assertColor(R.color.theme_pro_back_2, activity.getWindow().getDecorView());
        assertColor(R.color.theme_pro_drawer_2, activity.getNavigationView());
        assertColor(R.color.theme_pro_tool_2, activity.findViewById(R.id.include));
    }

    // Rule: indexes below the free array's length read the free arrays, those above it the pro arrays.
    @Test
    public void indexSplitsAtFreeLength() {
        MainActivity activity = start(9);
        assertColor(R.color.theme_back_9, activity.getWindow().getDecorView());
        assertColor(R.color.theme_drawer_9, activity.getNavigationView());
        assertColor(R.color.theme_tool_9, activity.findViewById(R.id.include));
        // Each row is index, accent, toolbar and background resource: 9 is the last free theme, 11
        // maps to pro theme 0 (11 − 10 − 1) and 20 to pro theme 9.
        int[][] expected = {
                {9, R.color.theme_accent_9, R.color.theme_tool_9, R.color.theme_back_9},
                {11, R.color.theme_pro_accent_0, R.color.theme_pro_tool_0, R.color.theme_pro_back_0},
                {20, R.color.theme_pro_accent_9, R.color.theme_pro_tool_9, R.color.theme_pro_back_9}};
        for (int[] row : expected) {
            assertEquals(row[1], ThemeUtils.getAccentThemeRes(activity, row[0]));
            assertEquals(row[2], ThemeUtils.getToolColorRes(activity, row[0]));
            assertEquals(row[3], ThemeUtils.getThemeRes(activity, row[0]));
        }
        // Applying theme 20 to an activity that is already running repaints its window and drawer
        // with the pro colors.
        ThemeUtils.applyWindowTheme(activity, 20);
        ThemeUtils.applyDrawerTheme(activity, 20);
        assertColor(R.color.theme_pro_back_9, activity.getWindow().getDecorView());
        assertColor(R.color.theme_pro_drawer_9, activity.getNavigationView());
    }

    private MainActivity start(int themeIndex) {
        // commit writes synchronously, so the value is stored before the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(lib.app).edit().putInt("theme_index", themeIndex).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void assertColor(int color, View view) {
        // Compares resolved color ints, so two resources with equal colors would also pass; a
        // background that is not a ColorDrawable fails with a ClassCastException.
        assertEquals(ContextCompat.getColor(lib.app, color), ((ColorDrawable) view.getBackground()).getColor());
    }
}
