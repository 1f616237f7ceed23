/*
 * Checks ThemeChooserActivity's free and pro theme pages, with theme_index and LOCKED kept in the
 * default SharedPreferences. Pages are found by fragment class, laid out at 1080x1920, and read
 * through each row's tick_image tag: SELECTED, UNLOCKED or LOCKED. Tapping a free theme stores its
 * position. A pro theme must first be unlocked by a reward, which adds it to the LOCKED list, and
 * is then stored as 11 + position. The applied colour is read from the window background and
 * compared with the theme_array or theme_pro_array entry.
 */
package com.renroRix.musicplayer.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.reward.RewardItem;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.fragments.FreeThemesFragment;
import com.renroRix.musicplayer.fragments.ProThemesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserActivityTest {

    /**
     * These are the default preferences that both the chooser and MainActivity read the theme
     * from.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The instance isn't kept; the test needs only the setup its construction performs.
        new TestLibrary();
        prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ThemeChooserActivity open() {
        ThemeChooserActivity activity = Robolectric.buildActivity(ThemeChooserActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Each page fragment's root view is the RecyclerView itself.
     */
    private static RecyclerView page(ThemeChooserActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (RecyclerView) f.getView();
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static View theme(RecyclerView page, int position) {
        // An exact 1080x1920 pass creates holders for the rows being checked. Without it,
        // findViewHolderForAdapterPosition returns null.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 1920);
        return page.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Object mark(RecyclerView page, int position) {
        return theme(page, position).findViewById(R.id.tick_image).getTag();
    }

    private static int background(AppCompatActivity activity) {
        // The theme colour is checked on the decor view's background, which must be a
        // ColorDrawable.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    private static int color(AppCompatActivity activity, int array, int index) {
        // A missing colour reads as 0, which never matches a real background.
        return activity.getResources().obtainTypedArray(array).getColor(index, 0);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // A free theme tapped (over an unlocked pro one) is stored, colours the chooser, unticks the pro page and reaches the home screen.
    @Test
    public void freeThemeIsApplied() {
        // Index 14 is pro position 3 under the 11 + position rule, and "[3]" marks that position
        // as unlocked, so the chooser opens with it selected.
        prefs.edit().putInt("theme_index", 14).putString("LOCKED", "[3]").apply();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Home is paused now so that resuming it later shows whether it picks up the new theme.
        home.pause();
        ThemeChooserActivity activity = open();
        assertEquals("SELECTED", mark(page(activity, ProThemesFragment.class), 3));
        ((TabLayout) activity.findViewById(R.id.tab_layout_theme)).getTabAt(0).select();
        idle();
        // Free position 2 is stored as theme_index 2 without any offset.
        theme(page(activity, FreeThemesFragment.class), 2).performClick();
        idle();
        assertEquals(2, prefs.getInt("theme_index", -1));
        // Pro position 3 loses its selection but stays unlocked.
        assertEquals("UNLOCKED", mark(page(activity, ProThemesFragment.class), 3));
        assertEquals(color(activity, R.array.theme_array, 2), background(activity));
        assertEquals(View.VISIBLE, theme(page(activity, FreeThemesFragment.class), 2).findViewById(R.id.tick_image).getVisibility());
        assertEquals(View.GONE, theme(page(activity, FreeThemesFragment.class), 0).findViewById(R.id.tick_image).getVisibility());

        activity.finish();
        home.resume();
        idle();
        // MainActivity.themeIndex is static, so the resumed home screen reflects the choice made
        // in the chooser.
        assertEquals(2, MainActivity.themeIndex);
        assertEquals(color(activity, R.array.theme_array, 2), background(home.get()));
    }

    // With no ad to watch a locked pro theme shows the notice and stays locked.
    @Test
    public void lockedThemeWithoutAdStaysLocked() {
        ThemeChooserActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tab_layout_theme)).getTabAt(1).select();
        idle();
        // Selecting the second tab moves the pager to item 1, the pro page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        RecyclerView pro = page(activity, ProThemesFragment.class);
        assertEquals("LOCKED", mark(pro, 3));
        theme(pro, 3).performClick();
        idle();
        assertEquals("No advertisements available", dialogMessage());
        assertEquals("LOCKED", mark(pro, 3));
        // With no ad loaded, the tap writes nothing, so LOCKED is still unset and theme_index
        // keeps its default.
        assertEquals("", prefs.getString("LOCKED", ""));
        assertEquals(0, prefs.getInt("theme_index", 0));
    }

    // The pro index rule: a reward unlocks the picked theme, which then applies as theme_index 11 + position and reopens selected.
    @Test
    public void rewardUnlocksProTheme() {
        ThemeChooserActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tab_layout_theme)).getTabAt(1).select();
        idle();
        // Marking the ad as loaded makes the tap offer a video instead of the notice.
        activity.onRewardedVideoAdLoaded();
        RecyclerView pro = page(activity, ProThemesFragment.class);
        theme(pro, 3).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Watch Video Ad to unlock this theme.", dialogMessage());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the offer alone unlocks nothing; only the reward callback below does.
        assertEquals("", prefs.getString("LOCKED", ""));

        activity.onRewarded(new RewardItem() { });
        idle();
        assertEquals("You have unlocked theme successfully", dialogMessage());
        // The unlocked positions are stored as a list string, and here it holds only position 3.
        // Position 2 stays locked.
        assertEquals("[3]", prefs.getString("LOCKED", ""));
        pro = page(activity, ProThemesFragment.class);
        assertEquals("UNLOCKED", mark(pro, 3));
        assertEquals("LOCKED", mark(pro, 2));

        theme(pro, 3).performClick();
        idle();
        // Pro position 3 is stored as 11 + 3 = 14.
        assertEquals(14, prefs.getInt("theme_index", -1));
        assertEquals(color(activity, R.array.theme_pro_array, 3), background(activity));
        assertEquals(View.GONE, theme(page(activity, FreeThemesFragment.class), 0).findViewById(R.id.tick_image).getVisibility());

        ThemeChooserActivity again = open();
        // A fresh chooser opens on the pro page, with position 3 selected and its colour applied.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("SELECTED", mark(page(again, ProThemesFragment.class), 3));
        assertEquals(color(again, R.array.theme_pro_array, 3), background(again));
    }
}
