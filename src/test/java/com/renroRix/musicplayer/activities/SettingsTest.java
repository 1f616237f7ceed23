/*
 * Checks two entries of the settings screen under Robolectric: the album view list preference and
 * the theme entry. The test builds SetActivity and finds its PreferenceFragment in
 * R.id.settings_content. It then drives both entries through the tap helper, which clicks a row
 * and drains the main looper. The album option's dialog choice is read back from the default
 * SharedPreferences and from the preference summary. The theme entry is checked through the next
 * activity the shadow records.
 */
package com.renroRix.musicplayer.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renroRix.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Finds the row whose Preference key equals key by walking the fragment's android.R.id.list
     * adapter, and clicks it the way a user would. The instanceof check skips adapter items that
     * are not Preference objects. If no row matches, it fails with an AssertionError naming the
     * key.
     */
    private static void tap(PreferenceFragment fragment, String key) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Draining the main looper lets the click's posted work run, such as showing a
                // dialog or starting an activity, before the caller asserts on it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    // The album view option stores ALBUM_VIEW_MODE and the theme entry opens the theme chooser.
    @Test
    public void albumViewOptionAndThemeEntry() {
        SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The fragment is attached through posted work, so it would not be found until the looper
        // is drained.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
        Preference albumView = fragment.findPreference("preference_album_view_option");
        String[] options = activity.getResources().getStringArray(R.array.album_view_option);
        // Before any choice, the summary shows the second entry of the album_view_option array, so
        // the first tap below can be seen to change it.
        assertEquals(options[1], albumView.getSummary());

        tap(fragment, "preference_album_view_option");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        // Picks the first entry (position 0) in the dialog's list, which should store 0 and close
        // the dialog.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default of -1 can't match 0, so a pass proves the key was actually written.
        assertEquals(0, prefs.getInt("ALBUM_VIEW_MODE", -1));
        assertEquals(options[0], albumView.getSummary());
        assertTrue(!dialog.isShowing());

        tap(fragment, "preference_theme_dialog");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ThemeChooserActivity.class.getName(), started.getComponent().getClassName());
    }
}
