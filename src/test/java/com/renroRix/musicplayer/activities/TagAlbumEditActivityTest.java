/*
 * Checks TagAlbumEditActivity, which renames an album across all of its tracks. The editor is
 * opened with the album name and id taken from a stored song, and its name field starts with that
 * album's name. Pressing done with a blank name shows a toast and leaves the activity and the
 * media store unchanged. Pressing done with a real name writes it to every song of that album,
 * finishes with result code 95, and returns the new name in the ALBUM extra.
 */
package com.renroRix.musicplayer.activities;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.renroRix.musicplayer.MediaUtils;
import com.renroRix.musicplayer.R;
import com.renroRix.musicplayer.TestLibrary;
import com.renroRix.musicplayer.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagAlbumEditActivityTest {

    // An empty name is refused; a new name goes to every track of the album and back as result 95.
    @Test
    public void renamesEveryTrackOfTheAlbum() throws Exception {
        TestLibrary lib = new TestLibrary();
        Song morning = MediaUtils.findSongByPath(lib.app, lib.music + "/morning.mp3");
        // The editor receives the album through the album_name and album_id extras, taken from
        // Morning Light's stored song.
        Intent intent = new Intent(lib.app, TagAlbumEditActivity.class)
                .putExtra("album_name", morning.getAlbum()).putExtra("album_id", morning.getAlbumId());
        TagAlbumEditActivity editor = Robolectric.buildActivity(TagAlbumEditActivity.class, intent).setup().get();
        TextView name = editor.findViewById(R.id.album_name_edit);
        assertEquals("Early Hours", name.getText().toString());

        // Two spaces count as an empty name, so the edit is refused just as an empty field would
        // be.
        name.setText("  ");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        assertEquals(editor.getString(R.string.tag_album_name_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The store is re-queried here, so this proves the refused edit wrote nothing.
        assertEquals("Early Hours", MediaUtils.findSongByPath(lib.app, morning.getPath()).getAlbum());

        name.setText("Late Hours");
        shadowOf(editor).clickMenuItem(R.id.action_done);
        assertTrue(editor.isFinishing());
        assertEquals(95, shadowOf(editor).getResultCode());
        assertEquals("Late Hours", shadowOf(editor).getResultIntent().getStringExtra("ALBUM"));
        ArrayList<String> albums = new ArrayList<>();
        // Songs come back ordered by TITLE, which fixes the order of the expected string below.
        for (Song song : MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE))
            albums.add(song.getTitle() + ": " + song.getAlbum());
        // River Song belongs to another album and keeps its name. Only the tracks of the edited
        // album change.
        assertEquals("[Evening Tide: Late Hours, Morning Light: Late Hours, River Song: Live at the Hall]", albums.toString());
    }
}
