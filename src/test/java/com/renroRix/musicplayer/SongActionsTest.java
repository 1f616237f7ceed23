/*
 * Drives the per-song actions from the search screen's long-tap menu and from MediaUtils directly:
 * play next, add to queue, adding to an existing or new playlist, deleting files with their media
 * rows, and sharing. The menu is reached by laying out SearchActivity's list, long-tapping a row
 * and clicking an entry of the dialog that appears. After each click the main looper is run, so
 * posted work finishes before results are read. Results are checked in the service's queue, in the
 * media store's playlist rows and in the intents the activity starts.
 */
package com.renroRix.musicplayer;

import android.app.Dialog;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.renroRix.musicplayer.activities.SearchActivity;
import com.renroRix.musicplayer.model.Song;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.FolderDocumentsProvider;
import host.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

    @Rule
    public TemporaryFolder tmp = TemporaryFolder.builder().parentFolder(new File("/tmp")).build();

    private TestLibrary lib;
    private SearchActivity search;

    @Before
    public void setUp() throws Exception {
        lib = new TestLibrary();
        // The library is built first, so the search screen finds its three songs when it loads.
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as work posted by dialog clicks and list
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-taps the search row (songs by title: Evening Tide, Morning Light, River Song) and picks a menu entry. */
    private void songMenu(int row, int entry) {
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // Without a measure and layout pass the list has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The long tap opens the song menu, whose entries the tests use as 0 play next, 1 add to
        // queue, 2 add to playlist and 3 share.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        pick(entry);
    }

    private static void pick(int entry) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the list view as a tap would, with position and id both set to the entry index.
        items.performItemClick(items.getChildAt(entry), entry, entry);
        idle();
    }

    private List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    private Song song(long id) {
        // Returns null for an unknown id, unlike the lookup in MediaUtilsTest.
        for (Song song : MediaUtils.queryAllSongs(lib.app, null))
            if (song.getId() == id) return song;
        return null;
    }

    // "Play next" puts the song after the current one, "Add to queue" at the end, also into the order kept while shuffled.
    @Test
    public void playNextAndAddToQueue() {
        // The queue starts as Morning Light, Evening Tide, River Song with the first one current;
        // play next on River Song inserts it at index 1, and add to queue on Evening Tide appends
        // it, giving five entries.
        songMenu(2, 0);
        songMenu(0, 1);
        assertEquals(Arrays.asList("Morning Light", "River Song", "Evening Tide", "River Song", "Evening Tide"),
                titles(lib.service.getQueue()));
        // While shuffled, addToQueue must also extend the saved order: after unshuffleQueue the
        // added song sits last, at index 5 of six.
        lib.service.shuffleQueue("Morning Light");
        lib.service.addToQueue(song(lib.morning));
        lib.service.unshuffleQueue();
        assertEquals(6, lib.service.getQueue().size());
        assertEquals("Morning Light", titles(lib.service.getQueue()).get(5));
    }

    // "Add to playlist" puts the song into the chosen playlist, or with "New" into a new one; the create dialog makes a
    // new playlist holding the songs in play order 1, 2.
    @Test
    public void addToChosenAndNewPlaylist() {
        long road = MediaUtils.createPlaylist(lib.app, "Road");
        // River Song's menu opens the playlist chooser, where entry 0 is New and entry 1 is the
        // Road playlist.
        songMenu(2, 2);
        pick(1);
        assertEquals(Arrays.asList("River Song"), titles(MediaUtils.queryPlaylistSongs(lib.app, road)));
        songMenu(1, 2);
        // Choosing New opens the name dialog; before a name is confirmed no Favorites playlist
        // exists.
        pick(0);
        assertEquals(-1, MediaUtils.findPlaylistId(lib.app, "Favorites"));
        name("Solo");
        assertEquals(Arrays.asList("Morning Light"), titles(MediaUtils.queryPlaylistSongs(lib.app, MediaUtils.findPlaylistId(lib.app, "Solo"))));

        // The create dialog can also be opened directly with several songs, which are added in
        // list order.
        MediaUtils.showCreatePlaylistDialog(search, new ArrayList<>(Arrays.asList(song(lib.morning), song(lib.evening))));
        name("Mix");
        long mix = MediaUtils.findPlaylistId(lib.app, "Mix");
        assertEquals(Arrays.asList("Morning Light", "Evening Tide"), titles(MediaUtils.queryPlaylistSongs(lib.app, mix)));
        try (Cursor members = lib.app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", mix),
                new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
            // Orders must run 1, 2 with no gap; the titles check above ensures the loop sees both
            // rows.
            for (int order = 1; members.moveToNext(); order++) assertEquals(order, members.getInt(0));
        }
    }

    private static void name(String playlist) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(playlist);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Delete removes the file and its media row; a file outside the shared storage goes through the granted document tree
    // (none granted: not deleted); a failed delete keeps the row.
    @Test
    public void deleteSongs() throws Exception {
        File card = tmp.getRoot();
        File onCard = new File(card, "Music/x.mp3");
        // Host.addSong returns the new media id, used below to look the song up.
        long cardId = Host.addSong(lib.app, onCard, "Card Song", "Mara Quist", "Card", "2020", "Jazz", 1);
        // Without a granted tree nothing on the card is deleted, one song or several.
        assertFalse(MediaUtils.deleteSong(lib.app, song(cardId)));
        assertTrue(MediaUtils.deleteSongs(lib.app, new ArrayList<>(Arrays.asList(song(cardId)))).isEmpty());
        // FolderDocumentsProvider.install exposes the card folder as a document tree; taking
        // persistable read and write permission on it is the grant that lets deletes on the card
        // go through.
        Uri tree = FolderDocumentsProvider.install(card);
        lib.app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File morning = new File(lib.music, "morning.mp3");
        Song gone = song(lib.evening);
        // The evening file is removed beforehand, so its delete fails and its media row must stay.
        assertTrue(new File(gone.getPath()).delete());

        ArrayList<Song> deleted = MediaUtils.deleteSongs(lib.app,
                new ArrayList<>(Arrays.asList(song(lib.morning), song(cardId), gone)));
        // Only songs whose file was removed come back, in the order they were given.
        assertEquals(Arrays.asList("Morning Light", "Card Song"), titles(deleted));
        assertFalse(morning.exists());
        assertFalse(onCard.exists());
        // Evening Tide keeps its row because its delete failed, while the two deleted rows are
        // gone.
        assertEquals(Arrays.asList("Evening Tide", "River Song"), titles(MediaUtils.queryAllSongs(lib.app, MediaStore.Audio.Media.TITLE)));
    }

    // Sharing sends the songs' files as content URIs of the app's FileProvider, one song or several.
    @Test
    public void shareSongs() throws Exception {
        songMenu(1, 3);
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renroRix.musicplayer.provider", uri.getAuthority());
        // Querying the content URI returns the file's display name and size, showing the URI
        // resolves to the real file.
        try (Cursor file = lib.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("morning.mp3", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(lib.music, "morning.mp3").length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Several songs use ACTION_SEND_MULTIPLE, with a list of URIs in EXTRA_STREAM.
        MediaUtils.shareSongs(search, new ArrayList<>(Arrays.asList(song(lib.evening), song(lib.river))));
        send = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals("com.renroRix.musicplayer.provider", uris.get(1).getAuthority());
        // The URI path keeps the file's place under Music, here Live/river.mp3 for the second
        // song.
        assertTrue(uris.get(1).getPath().endsWith("Music/Live/river.mp3"));
    }
}
