/*
 * Lets the user rename the album whose name and id arrive as intent extras. Before the toolbar is
 * set up, the stored theme index is read, copied into MainActivity.themeIndex and applied to the
 * window. Pressing done trims the text and refuses an empty result with a toast. Otherwise it
 * renames the album by id through MediaUtils and finishes with result code 95 and the new name.
 */
package com.renroRix.musicplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.ThemeUtils;

/**
 * Renames the album passed as "album_name" and "album_id". After a save it returns result code 95
 * with the new name under "ALBUM".
 */
public class TagAlbumEditActivity extends AppCompatActivity {

    private AppCompatEditText albumEdit;
    private long albumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_album_screen);

        // With no stored theme the index falls back to 0.
        int currentTheme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_index", 0);
        MainActivity.themeIndex = currentTheme;
        ThemeUtils.applyWindowTheme(this, currentTheme);

        // The launching intent must carry both extras.
        String albumName = getIntent().getExtras().getString("album_name");
        albumId = getIntent().getExtras().getLong("album_id");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setTitle(getString(R.string.menu_edit_album));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        albumEdit = (AppCompatEditText) findViewById(R.id.album_name_edit);
        albumEdit.setText(albumName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves without calling setResult, so the caller sees the default cancelled result
            // rather than 95.
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            // Trimming makes a name of only spaces, such as "   ", become "" and be refused below.
            String name = albumEdit.getText().toString().trim();
            // An empty name would leave the album without a title, so it is refused.
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.tag_album_name_empty), Toast.LENGTH_SHORT).show();
                return true;
            }
            // The rename runs before the result is set, so the caller only gets 95 after this call
            // has returned.
            MediaUtils.renameAlbum(this, albumId, name);

            Intent intent = new Intent();
            intent.putExtra("ALBUM", name);
            setResult(95, intent);
            finish();
            return true;
        }
        // Items other than up and done fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
