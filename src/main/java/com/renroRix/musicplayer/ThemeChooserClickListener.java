/*
 * Opens ThemeChooserActivity from the settings fragment when the theme preference is tapped, and
 * returns false so the click is not reported as handled.
 */
package com.renroRix.musicplayer;

import android.content.Intent;
import android.preference.Preference;

import com.renroRix.musicplayer.activities.ThemeChooserActivity;

class ThemeChooserClickListener implements Preference.OnPreferenceClickListener {

    final SettingsFragment fragment;

    ThemeChooserClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        fragment.startActivity(new Intent(fragment.getActivity(), ThemeChooserActivity.class));
        return false;
    }
}
