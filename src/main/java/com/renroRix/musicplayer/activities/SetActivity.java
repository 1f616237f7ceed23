/*
 * Hosts SettingsFragment under a white-titled toolbar whose navigation button acts as back. The
 * window theme is applied again from the stored "theme_index" (default 0) in every onResume rather
 * than once in onCreate. A changed index is therefore picked up whenever the screen returns to the
 * front.
 */
package com.renroRix.musicplayer.activities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.SettingsFragment;
import com.renroRix.musicplayer.ThemeUtils;

public class SetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_lay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar);
        toolbar.setTitle(R.string.action_settings);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);

        // Uses the framework fragment manager and replaces whatever is in the settings container
        // with a new fragment.
        getFragmentManager().beginTransaction().replace(R.id.settings_content,
            new SettingsFragment()).commit();
        // Navigation follows the normal back behaviour, so leaving with the toolbar button matches
        // the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int themeIndex = prefs.getInt("theme_index", 0);
        ThemeUtils.applyWindowTheme(this, themeIndex);
    }
}
