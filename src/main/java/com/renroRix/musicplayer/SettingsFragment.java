/*
 * Builds the settings screen from pref_screen, sends taps on the theme entry to
 * ThemeChooserClickListener, and lets the album view mode be picked from a dialog. The choice is
 * stored as its list index under "ALBUM_VIEW_MODE" in the default shared preferences. The entry's
 * summary shows the album_view_option label at that index, falling back to index 1.
 */
package com.renroRix.musicplayer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;

public class SettingsFragment extends PreferenceFragment {
    PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_screen);
        preferenceScreen = getPreferenceScreen();

        preferenceScreen.findPreference("preference_theme_dialog").setOnPreferenceClickListener(new ThemeChooserClickListener(this));

        final Preference albumViewPreference = preferenceScreen.findPreference("preference_album_view_option");
        // The stored value must be a valid index into album_view_option, or this lookup throws
        // ArrayIndexOutOfBoundsException.
        albumViewPreference.setSummary(getResources().getStringArray(R.array.album_view_option)[PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ALBUM_VIEW_MODE", 1)]);
        albumViewPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(R.array.album_view_option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // apply updates the in-memory preferences at once, so the next line
                        // already reads the new index while the disk write may still be pending.
                        preferences.edit().putInt("ALBUM_VIEW_MODE", i).apply();
                        albumViewPreference.setSummary(getResources().getStringArray(R.array.album_view_option)[PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("ALBUM_VIEW_MODE", 1)]);
                    }
                });
                builder.show();
                // Returning false lets the preference continue its default click handling after
                // the dialog opens.
                return false;
            }
        });
    }
}
