package com.renroRix.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.renroRix.musicplayer.model.Category;
import com.renroRix.musicplayer.model.Folder;
import com.renroRix.musicplayer.model.Playlist;
import com.renroRix.musicplayer.model.Song;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers over the MediaStore audio tables. Throughout, getId() is matched against
 * the media row _ID and getPath() is used as the file path, so Song objects passed in must come
 * from the query methods below that fill those slots.
 */
public class MediaUtils {

    /**
     * Lists every album row as a Category of album title, artist, album _ID and track count, in
     * the order given by sortby.
     */
    public static ArrayList<Category> queryAlbums(Context context, String sortby) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Category> albumList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // sortby goes in verbatim as the ORDER BY clause, so it must be a valid Albums column
        // expression; null leaves the order to the provider.
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, sortby);
        // A null cursor or zero rows both give an empty list, never null.
        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                int count = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
                long thisID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                albumList.add(new Category(title, artist, thisID, count));
            }
        }
        // Closed outside the fill branch so an empty but non-null cursor is also released.
        if (musicCursor != null)
            musicCursor.close();
        return albumList;
    }


    // find album by it's name, if not found return null
    public static Category findAlbumByName(Context context, String name) {
        // The match on ALBUM is exact. When several albums share the name, only the first row
        // returned is used.
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String where_clause = MediaStore.Audio.Albums.ALBUM + "=?";
        // The name goes in as a bound argument, so quotes in an album title need no escaping.
        Cursor musicCursor = musicResolver.query(musicUri, null, where_clause, new String[]{name}, null);
        Category album = null;
        // The null result for no match comes from the initial value of album when this branch is
        // skipped.
        if (musicCursor != null && musicCursor.getCount() > 0) {
            musicCursor.moveToFirst();
            String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
            String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
            int count = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));
            long thisID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
            album = new Category(title, artist, thisID, count);
        }
        if (musicCursor != null) {
            musicCursor.close();
        }
        return album;
    }

    /**
     * Renames an album by rewriting the ALBUM column of each of its tracks, one update per track.
     * An album with no tracks gets no updates.
     */
    public static void renameAlbum(Context context, long albumID, String name) {

        ContentResolver musicResolver = context.getContentResolver();
        // Tracks are gathered by album ID, so the tracks' current album name plays no part in the
        // match.
        ArrayList<Song> songInAlbum = querySongsByAlbum(context, albumID);
        for (Song song : songInAlbum) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Audio.AudioColumns.ALBUM, name);
            // The row is matched on _ID using getId(), which holds the media row ID passed
            // as the sixth Song argument by the query methods.
            String whereVal[] = {Long.toString(song.getId())};
            String where = MediaStore.Audio.Media._ID + " =? ";
            // The Albums table itself is never written here. Any change to it comes from the
            // provider regrouping the updated track rows.
            musicResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv,  where, whereVal);
        }

    }

    /**
     * Overwrites title, album and artist on the media row whose _ID equals song.getId().
     */
    public static void updateSongMetadata(Context context, Song song, String title, String album, String artist) {

        // One update sets all three columns at once, so an empty string is written as given and
        // not skipped.
        ContentResolver musicResolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.AudioColumns.TITLE, title);
        cv.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        cv.put(MediaStore.Audio.AudioColumns.ARTIST, artist);
        String whereVal[] = {Long.toString(song.getId())};
        String where = MediaStore.Audio.Media._ID + " =? ";
        // With a bound _ID argument at most one row can change; a song whose ID is gone updates
        // nothing.
        musicResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv,  where, whereVal);
    }

    /**
     * Lists artists sorted by ARTIST_KEY, reading columns by position in the projection below.
     */
    public static ArrayList<Folder> queryArtists(Context context) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Folder> artistsList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        // Projection order fixes the indices 0 to 3 used in the loop, so the two lists must change
        // together.
        Cursor musicCursor = musicResolver.query(musicUri, new String[]{MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        }, null, null, MediaStore.Audio.Artists.ARTIST_KEY);

        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                long thisID = musicCursor.getLong(0);
                String name = musicCursor.getString(1);
                int album = musicCursor.getInt(2);
                int count = musicCursor.getInt(3);
                // The track count (column 3) is passed before the album count (column 2), matching
                // Folder's argument order.
                artistsList.add(new Folder(thisID, name, count, album));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return artistsList;
    }

    /**
     * Returns every row flagged as music, each as a Song with its media _ID, path and
     * DATE_MODIFIED.
     */
    public static ArrayList<Song> queryAllSongs(Context context, String sortby) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Song> songList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // IS_MUSIC is non-zero only for music files, so ringtones, alarms and similar audio are
        // left out.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        Cursor musicCursor = musicResolver.query(musicUri, null, selection, null, sortby);

        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                long albumID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                // The _ID goes into the sixth Song argument. The update, delete and playlist
                // methods read it back through getId().
                long database_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                long artistID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long dateModified = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                songList.add(new Song(albumID, title, artist, data, duration, database_id,
                        false, artistID, album, dateModified));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return songList;
    }

    /**
     * Returns music added in the last seven days, sorted by TITLE_KEY. The date filter runs in
     * Java, not in SQL.
     */
    public static ArrayList<Song> queryRecentlyAdded(Context context) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Song> songList = new ArrayList<>();
        // The threshold is in seconds, the same unit as DATE_ADDED, so the two can be compared
        // directly.
        long week_ago_timestamp = getWeekAgoTimestamp();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        // The whole music table is read and each row is skipped or kept in the loop below.
        Cursor musicCursor = musicResolver.query(musicUri, null, selection, null, MediaStore.Audio.Media.TITLE_KEY);

        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                Long dateAdded = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                // Rows strictly older than the threshold are skipped; a row added exactly at the
                // threshold is kept.
                if (dateAdded.compareTo(week_ago_timestamp) < 0)
                    continue;
                long albumID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long database_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                long artistID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                // Here the last Song argument carries DATE_ADDED, while the other queries put
                // DATE_MODIFIED in that slot.
                songList.add(new Song(albumID, title, artist, data, duration, database_id,
                        false, artistID, album, dateAdded));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return songList;
    }

    /**
     * Returns the DATE_MODIFIED of the album's first track by TRACK order, or 0 when the album has
     * no tracks or the query yields no cursor.
     */
    public static long getAlbumDateModified(Context context, long albumID) {
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
        String[] selectionArgs = {String.valueOf(albumID)};
        Cursor musicCursor = musicResolver.query(musicUri, new String[] {MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DATE_MODIFIED}, selection, selectionArgs, MediaStore.Audio.Media.TRACK);
        long lastDateModified = 0;
        if (musicCursor != null) {
            if (musicCursor.getCount() > 0) {
                musicCursor.moveToFirst();
                // Index 1 is DATE_MODIFIED in the two-column projection above.
                lastDateModified = musicCursor.getLong(1);
            }
            musicCursor.close();
        }
        return lastDateModified;

    }

    /**
     * Returns all tracks of one album in TRACK order. Rows are not filtered by IS_MUSIC.
     */
    public static ArrayList<Song> querySongsByAlbum(Context context, long albumID) {
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<Song> songList = new ArrayList<>();
        String selection = MediaStore.Audio.Media.ALBUM_ID + "=?";
        String[] selectionArgs = {String.valueOf(albumID)};
        // The album ID is bound as a string argument, so 42 becomes "42" in the query.
        Cursor musicCursor = musicResolver.query(musicUri, null, selection, selectionArgs, MediaStore.Audio.Media.TRACK);
        if (musicCursor != null && musicCursor.getCount() > 0) {
            while (musicCursor.moveToNext()) {
                long album_ID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long database_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                long artistID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long dateModified = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                songList.add(new Song(album_ID, title, artist, data, duration, database_id,
                        false, artistID, album, dateModified));
            }
        }
        if (musicCursor != null)
            musicCursor.close();
        return songList;
    }

    /**
     * Formats milliseconds as h:m:ss, or m:ss under an hour. Example: 3,725,000 ms gives hours 1,
     * m 125,000, minutes 2, s 5,000, seconds 5, and "1:2:05".
     */
    public static String formatDuration(long duration) {
        // Integer division truncates, so partial hours, minutes and seconds are dropped and never
        // rounded up.
        int hours = (int) (duration / (3600 * 1000));
        long m = duration % (3600 * 1000);
        // The cast applies to m before dividing. m is below 3,600,000, so it fits in an int.
        int minutes = (int) m / (60 * 1000);
        int s = (int) (m % (60 * 1000));
        int seconds = s / 1000;

        String out;
        // The hour field appears only when at least one hour is present; 65,000 ms gives "1:05".
        if (hours > 0) {
            out = hours + ":";
        } else {
            out = "";
        }
        out += minutes + ":";
        // Only seconds are zero-padded to two digits. Minutes are printed as they are.
        out += seconds < 10 ? "0" + seconds : seconds + "";
        return out;
    }

    /**
     * Returns position as a whole percent of max, both first truncated to whole seconds. Example:
     * 30,500 of 120,900 ms gives 30 / 120 × 100 = 25.
     */
    public static int getPercent(long duration, long max) {
        Double percent = 0.0;
        // Dividing by 1000 before the cast keeps the int range for durations up to about 24 days.
        int duration_i = (int)(duration/1000);
        int max_i = (int)(max/1000);
        // intValue truncates toward zero, so 99.9 percent is returned as 99.
        percent = (double)duration_i/(double)max_i*100;
        return percent.intValue();
    }

    /**
     * Converts a percent of max back to milliseconds on a whole-second grid. Example: 25 of
     * 120,900 ms gives seconds 120, 0.25 × 120 = 30, returned as 30,000.
     */
    public static int percentOf(int percent, int max) {
        int seconds = max/1000;
        int to_return = 0;
        // Multiplying by 1.0 makes the division floating point, so 25/100 is 0.25 and not 0.
        to_return = (int)((percent*1.0)/100*seconds);
        return to_return*1000;
    }



    /**
     * Lists the albums that have tracks by one artist, sorted by ALBUM_KEY, each as a Category.
     */
    public static ArrayList<Category> queryAlbumsByArtist(Context context, long artistID) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Category> albumList = new ArrayList<>();
        // This URI scopes the Albums table to one artist, so no selection clause is needed.
        Uri musicUri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistID);
        Cursor musicCursor = musicResolver.query(musicUri, new String[] {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS,
                MediaStore.Audio.Albums.FIRST_YEAR}, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
        // Indices 0 to 3 follow the projection order above.
        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                long ID = musicCursor.getLong(0);
                String title = musicCursor.getString(1);
                String author = musicCursor.getString(2);
                int count = musicCursor.getInt(3);
                albumList.add(new Category(title, author, ID, count));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return albumList;
    }

    /**
     * Returns one artist's music tracks sorted by TITLE_KEY, reading every column by its index in
     * the projection.
     */
    public static ArrayList<Song> querySongsByArtist(Context context, long artistID) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Song> songList = new ArrayList<>();
        // Unlike queryAllSongs, this requires IS_MUSIC to equal 1 and also drops rows with an
        // empty title.
        String selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
        // The ID is a long concatenated into the clause, so it needs no quoting.
        String artistWhere = " AND " + MediaStore.Audio.AudioColumns.ARTIST_ID + "=" + artistID;
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media._ID, // 0
                MediaStore.Audio.Media.TITLE, // 1
                MediaStore.Audio.Media.ARTIST, // 2
                MediaStore.Audio.Media.ALBUM, // 3
                MediaStore.Audio.Media.DATA,//4
                MediaStore.Audio.Media.ALBUM_ID,//5
                MediaStore.Audio.Media._ID, // 6
                MediaStore.Audio.Media.DURATION, //7
                MediaStore.Audio.AudioColumns.ARTIST_ID, //8
                MediaStore.Audio.Media.DATE_MODIFIED //9
        }, selection + artistWhere, null, MediaStore.Audio.Media.TITLE_KEY);


        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                String title = musicCursor.getString(1);
                String artist = musicCursor.getString(2);
                String album = musicCursor.getString(3);
                String data = musicCursor.getString(4);
                long albumID = musicCursor.getLong(5);
                // _ID is projected twice, at 0 and 6. Index 6 is the one read, and its value is
                // the same media row ID.
                long database_id = musicCursor.getLong(6);
                long duration = musicCursor.getLong(7);
                long artist_id = musicCursor.getLong(8);
                long dateModified = musicCursor.getLong(9);
                songList.add(new Song(albumID, title, artist, data, duration, database_id, false, artist_id, album, dateModified));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return songList;
    }

    /**
     * Lists playlists by name. Each one's member count is fetched with one more query per
     * playlist.
     */
    public static ArrayList<Playlist> queryPlaylists(Context context) {
        ContentResolver musicResolver = context.getContentResolver();
        ArrayList<Playlist> playlistList = new ArrayList<>();
        Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        if (musicCursor != null && musicCursor.getCount() > 0) {
            // fill the array list
            while (musicCursor.moveToNext()) {
                long ID = musicCursor.getLong(0);
                String title = musicCursor.getString(1);
                // The member count is computed while the playlist cursor is still open, so two
                // cursors are held at once.
                int count = countPlaylistMembers(ID, context);
                playlistList.add(new Playlist(ID, title, count));
            }
        }

        if (musicCursor != null)
            musicCursor.close();
        return playlistList;
    }

    /**
     * Returns the number of member rows in a playlist, or 0 for the -1 ID or a null cursor.
     */
    public static int countPlaylistMembers(long playlistId, Context context) {
        // -1 is the not-found value from findPlaylistId, so callers can pass its result straight
        // in.
        if (playlistId == -1)
            return 0;
        ContentResolver musicResolver = context.getContentResolver();
        // Only getCount is used, so the projected columns only keep the query narrow.
        Cursor cursor = musicResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String [] {MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.DATA}, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Finds the media row whose DATA path equals path exactly and returns it as a Song, or null.
     */
    public static Song findSongByPath(Context context, String path) {
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where_clause = MediaStore.Audio.Media.DATA + "=?";
        // String.valueOf turns a null path into the text "null" rather than a null argument.
        Cursor musicCursor = musicResolver.query(musicUri, null, where_clause, new String [] {String.valueOf(path)}, null);

        if (musicCursor != null && musicCursor.getCount() > 0) {
            musicCursor.moveToFirst();
            String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumID = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            long database_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID));
            long artist_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST_ID));
            String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            long dateModified = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
            Song song = new Song(albumID, title, artist, data, duration, database_id,
                    false, artist_id, album, dateModified);
            // The cursor is closed on this early-return path as well as at the end.
            musicCursor.close();
            return song;

        }
        if (musicCursor != null) {
            musicCursor.close();
        }

        return null;
    }

    /**
     * Returns songs under a folder path, either from every depth or only files directly inside it,
     * decided by subdir.
     */
    public static ArrayList<Song> querySongsInFolder(Context context, String path, boolean subdir) {
        // Counts slashes in path. The -1 limit keeps trailing empty parts. Example:
        // "/storage/emulated/0/Music" splits into five parts, so count is 4 and depth is 5.
        int count = path.split("/", -1).length-1;
        // files directly inside the folder have one slash more than the folder path
        int depth = count + 1;
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = context.getContentResolver();
        // Single quotes are doubled for the SQL string literal. The trailing "/%" matches only
        // paths under the folder and not a sibling such as "Music2".
        String where_clause = MediaStore.Audio.Media.DATA + " LIKE '" +  path.replace( "'", "''") + "/%'";
        Cursor cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where_clause,  null, null);
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // fill the array list
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                // With subdir set, every row from the LIKE match is kept, whatever its depth.
                if (subdir) {
                    long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    long database_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    long artistID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                    String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                    songList.add(new Song(albumID, title, artist, data, duration, database_id,
                            false, artistID, album, dateModified));
                } else {
                    // Keeps only files with exactly depth slashes. With depth 5,
                    // "/storage/emulated/0/Music/a.mp3" has 5 and is kept; ".../Music/sub/b.mp3"
                    // has 6 and is skipped.
                    int currentLenght = data.split("/", -1).length-1;
                    if (depth == currentLenght) {
                        long albumID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        long database_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        long artistID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                        String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                        songList.add(new Song(albumID, title, artist, data, duration, database_id,
                                false, artistID, album, dateModified));
                    }
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    /**
     * Members._ID is this song's row inside the playlist and goes to setPosition. AUDIO_ID is the
     * media row ID and fills the slot read by getId().
     */
    public static ArrayList<Song> queryPlaylistSongs(Context context, long playlistId) {
        // Songs come back in the playlist's default member order.
        ArrayList<Song> songList = new ArrayList<>();
        ContentResolver musicResolver = context.getContentResolver();
        Cursor cursor = musicResolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String [] {MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.TITLE,
        MediaStore.Audio.Playlists.Members.ARTIST, MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.Members.DURATION,
        MediaStore.Audio.Playlists.Members._ID, MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.Playlists.Members.ARTIST_ID,
        MediaStore.Audio.Playlists.Members.ALBUM, MediaStore.Audio.Playlists.Members.DATE_MODIFIED},
                null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        // Indices 0 to 9 follow the projection above, with Members._ID at 5 and AUDIO_ID at 6.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long albumID = cursor.getLong(0);
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                String data = cursor.getString(3);
                long duration = cursor.getLong(4);
                long database_id = cursor.getLong(5);
                long audio_id = cursor.getLong(6);
                long artistID = cursor.getLong(7);
                String album = cursor.getString(8);
                long dateModified = cursor.getLong(9);
                Song song = new Song(albumID, title, artist, data, duration, audio_id,
                        false, artistID, album, dateModified);
                // removeSongFromPlaylist deletes by this value, so one entry of a song that stands
                // twice in the playlist is removed.
                song.setPosition(database_id);
                songList.add(song);
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return songList;
    }

    /**
     * Shows a text dialog for a new playlist name. OK creates the playlist and adds the given
     * songs to it.
     */
    public static void showCreatePlaylistDialog(final Context context, final ArrayList<Song> songs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SleepTimerDialogTheme);
        builder.setTitle(context.getString(R.string.dialog_title_create_playlist));
        builder.setMessage(context.getString(R.string.dialog_msg_playlist));
        builder.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.playlist_dialog, null);
        builder.setView(v);
        final EditText editText = (EditText)v.findViewById(R.id.editText);
        // The field starts with a default name, so pressing OK straight away still gives a
        // non-empty name.
        editText.setText(context.getString(R.string.et_new_playlist));
        editText.setHint(context.getString(R.string.et_playlist_hint));
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open. Each button hides it again through the same imm instance.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String playlistName = editText.getText().toString();
                // createPlaylist returns -1 when the playlist cannot be found after the insert.
                long id = createPlaylist(context, playlistName);
                // With -1, addSongsToPlaylist returns at once, so no toast is shown and no songs
                // are added.
                addSongsToPlaylist(context, id, songs, context.getString(R.string.song_added_to_playlist) + playlistName);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden before dismissal, while the field still has its window
                // token.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Inserts a playlist row with the given name and returns its ID by looking the name up again,
     * or -1.
     */
    public static long createPlaylist(Context context, String name) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        values.put(MediaStore.Audio.PlaylistsColumns.NAME, name);
        try {
            // The Uri returned by insert is ignored. The ID comes from the name lookup below.
            resolver.insert(uri, values);
        } catch (UnsupportedOperationException | IllegalArgumentException ex) {
            Log.d("ScnUtil", "createPlaylist: No support");
            Toast.makeText(context, R.string.create_playlist_error, Toast.LENGTH_SHORT).show();
        } catch (SecurityException ex) {
            Toast.makeText(context, R.string.create_playlist_error, Toast.LENGTH_SHORT).show();
        }
        // Runs even after a failed insert, so an existing playlist with the same name is still
        // found and returned.
        return findPlaylistId(context, name);
    }

    /**
     * Returns the ID of the first playlist whose name equals name. When none matches, a playlist
     * named Favorites is created and its ID returned.
     */
    public static long getPlaylistIdOrFavorites(Context context, String name) {
        ContentResolver musicResolver = context.getContentResolver();
        Cursor c = musicResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        long res = -1;
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                // The comparison is exact and case-sensitive, and rows are scanned in NAME order.
                if (name.equals(c.getString(1))) {
                    res = c.getLong(0);
                    break;
                }
            }
        }
        if (c != null) {
            c.close();
        }
        // The fallback always creates Favorites, whatever name was asked for. It can still yield
        // -1 if creation and lookup fail.
        if (res == -1)
            res = createPlaylist(context, "Favorites");
        return res;
    }

    /**
     * Linear scan of all playlists in NAME order; returns the first exact, case-sensitive name
     * match or -1.
     */
    public static long findPlaylistId(Context context, String name) {
        ContentResolver musicResolver = context.getContentResolver();
        Cursor c = musicResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME }, null, null, MediaStore.Audio.Playlists.NAME);
        long res = -1;
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                // name must not be null; a null name column simply fails the equals test.
                if (name.equals(c.getString(1))) {
                    res = c.getLong(0);
                    break;
                }
            }
        }
        if (c != null)
            c.close();
        return res;
    }



    /**
     * Builds a plain-text ACTION_SEND intent carrying a fixed share message; the caller starts it.
     */
    public static Intent createShareAppIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                "Music Pro Player, Premium App without ads https://play.google.com/store/apps/details?id=APP_ID");
        return shareIntent;
    }

    /**
     * Opens a chooser for an email to the support address, with the chosen label and app name as
     * subject and device info in the body.
     */
    public static void sendFeedbackEmail(final Context context, String label) {
        Intent send = new Intent(android.content.Intent.ACTION_SENDTO);
        String device_info = DeviceInfo.getDeviceInfo(context);
        // The body starts with two blank lines and a "--" separator above the device info, leaving
        // space for the user's text.
        send.setData(Uri.parse("mailto:" + context.getString(R.string.mail_support) + "?"
                + "cc=" + "" + "&subject=" + label
                + " - " + context.getString(R.string.app_name) + "&body=" + "" + "\n\n--\n" + device_info));
        context.startActivity(Intent.createChooser(send, context.getString(R.string.send_email_title)));
    }

    /**
     * Shows a single-choice list of feedback topics. OK sends an email whose subject is the chosen
     * topic.
     */
    public static void showFeedbackDialog(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.give_feedback)
                .setSingleChoiceItems(R.array.feedback_array, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user checked an item
                        // send email to support
                        Log.d("ScnUtil", "onClick: ");
                        // Item 0 is checked from the start, so a checked position exists even if
                        // the user taps nothing.
                        int position = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                        String[] array = context.getResources().getStringArray(R.array.feedback_array);
                        // The index is valid because the list and this lookup use the same array
                        // resource.
                        MediaUtils.sendFeedbackEmail(context, array[position]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removes the dialog
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * Draws the drawable at its intrinsic size onto a new RGB_565 bitmap, which has no alpha
     * channel, so transparent pixels come out opaque.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int tag, int intensity) {
        // Bitmap.createBitmap throws for zero or negative sizes, so the drawable must report a
        // positive intrinsic width and height.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0,0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Inserts all songs in one bulkInsert and shows message regardless of how many rows were
     * inserted. Does nothing for the -1 playlist ID.
     */
    public static void addSongsToPlaylist(Context context, long playlistId, ArrayList<Song> songs, String message) {
        // -1 is the not-found ID from findPlaylistId.
        if (playlistId == -1)
            return;
        // New members take play orders after the current count. Example: base 4 with three songs
        // gives 5, 6 and 7.
        final int base = countPlaylistMembers(playlistId, context);
        final ContentValues[] values = new ContentValues[songs.size()];

        for (int i=0; i<songs.size(); i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
            // AUDIO_ID links the member to the media row, so each song must carry its media _ID in
            // getId().
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).getId());
        }
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        // One bulkInsert sends all rows in a single call, not one insert per song.
        resolver.bulkInsert(uri, values);
        // Notifying the root media URI reaches observers of any MediaStore table, not only this
        // playlist.
        resolver.notifyChange(Uri.parse("content://media"), null);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Appends one song after the current members. Returns false only for the -1 ID, otherwise true
     * whatever the insert did.
     */
    public static boolean addSongToPlaylist(Context context, long playlistId, Song song, String message) {
        if (playlistId == -1)
            return false;
        int base = countPlaylistMembers(playlistId, context);
        ContentValues values = new ContentValues();
        // Play order is one past the member count. Example: a playlist with 3 members gets 4.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + 1);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.getId());
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(uri, values);
        resolver.notifyChange(Uri.parse("content://media"), null);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Removes one song from a playlist and optionally shows message. Returns false only for the -1
     * ID.
     */
    public static boolean removeSongFromPlaylist(Context context, long playlistId, Song song, String message, boolean showToast) {
        if (playlistId == -1)
            return false;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        // Matches Members._ID against getPosition(), which queryPlaylistSongs sets; a song from any
        // other list has no member row and is matched by its media id. The values are longs
        // concatenated into the clause, so no quoting is needed.
        resolver.delete(uri, song.getPosition() != 0 ? MediaStore.Audio.Playlists.Members._ID + " = " + Long.toString(song.getPosition())
                : MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song.getId(), null);
        resolver.notifyChange(Uri.parse("content://media"), null);
        if (showToast)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Returns title, artist, album, formatted duration, formatted size, year and genre name for
     * the song's media row. Each slot stays null when no row matches.
     */
    public static String[] getSongDetails(Context cnt, Song song) {
        ContentResolver musicResolver = cnt.getContentResolver();
        // Slot 6 holds the genre name found through the _ID, not the _ID itself.
        String[] details = new String[7];
        String[] project = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media._ID};

        String selection = MediaStore.Audio.Media._ID +" =? ";
        String[] whereVal = {String.valueOf(song.getId())};
        Cursor cursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, project,
                selection, whereVal, null);
        // moveToFirst is false on an empty cursor, which leads to the close-only branch.
        if (cursor != null && cursor.moveToFirst()) {
            details[0] = cursor.getString(0);
            details[1] = cursor.getString(1);
            details[2] = cursor.getString(2);
            details[3] = formatDuration(cursor.getLong(3));
            details[4] = formatFileSize(cursor.getLong(4));
            details[5] = cursor.getString(5);
            // The long _ID is read with getInt before the genre lookup, which takes an int.
            details[6] = getGenreName(cnt, cursor.getInt(6));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return details;
    }

    /**
     * Returns the name of the first genre linked to the audio row, or a single space when there is
     * none.
     */
    private static String getGenreName(Context context, int audioId) {
        ContentResolver contentResolver = context.getContentResolver();
        String genreName = " ";
        // This URI lists the genres of one audio row; a song in several genres yields several
        // rows.
        Uri mediaUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", audioId);
        Cursor cur = contentResolver.query(mediaUri, new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                genreName = cur.getString(0);
            }
            cur.close();
        }
        return genreName;
    }

    /**
     * Returns playlist names in NAME order, with the new-playlist label in slot 0, or null when
     * the query yields no cursor.
     */
    public static String[] getPlaylistNames(Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        String[] list = null;
        if (cursor != null) {
            int size = cursor.getCount();
            // One extra slot holds the label, so playlist k lands at index k + 1.
            list = new String[size + 1];
            int i = 0;
            list[i++] = context.getString(R.string.new_);
            if (size > 0) {
                while (cursor.moveToNext()) {
                    long playlistId = cursor.getLong(0);
                    String name = cursor.getString(1);
                    list[i++] = name;
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Offers the playlist names from getPlaylistNames. Slot 0 opens the create dialog; any other
     * slot adds the song to that playlist.
     */
    public static void showAddToPlaylistDialog(final Context context, final Song song) {
        final String[] list = getPlaylistNames(context);
        new AlertDialog.Builder(context)
                .setTitle(R.string.add_to_playlist)
                .setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Slot 0 is the new-playlist label, as in the other playlist menus.
                        if (which == 0) {
                            showCreatePlaylistDialog(context, new ArrayList<>(Collections.singletonList(song)));
                            return;
                        }
                        // The ID is looked up again by the chosen name, so two playlists with the
                        // same name both resolve to the first in NAME order.
                        long id = getPlaylistIdOrFavorites(context, list[which]);
                        MediaUtils.addSongToPlaylist(context, id, song, context.getString(R.string.added_to_playlist));
                    }
                })
                .show();
    }

    /**
     * Wraps the song file in a content Uri from FileProvider and returns an ACTION_SEND intent for
     * it.
     */
    public static Intent createShareSongIntent(Context context, Song song) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        // getUriForFile throws IllegalArgumentException when the authority or file is not covered
        // by the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(song.getPath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content Uri without file permissions of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return shareIntent;
    }

    /**
     * Builds seven display strings: 0 songs, 1 albums, 2 artists, 3 Favorites members, 4
     * playlists, 5 empty, 6 songs added in the last week.
     */
    public static String[] getLibraryCounts(Context context) {
        String[] counts = new String[7];
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        Cursor songCursor = musicResolver.query(musicUri, null, selection, null, MediaStore.Audio.Media.TITLE_KEY);
        if (songCursor != null) {
            // A slot whose query yields a null cursor stays null in the returned array.
            counts[0] = songCursor.getCount() + context.getString(R.string.songs_space);
            songCursor.close();
        }
        Cursor albumCursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Albums.ALBUM_KEY);
        if (albumCursor != null) {
            counts[1] = albumCursor.getCount() + context.getString(R.string.albums_space);
            albumCursor.close();
        }
        Cursor artistsCursor = musicResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST}, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
        if (artistsCursor != null) {
            counts[2] = artistsCursor.getCount() + context.getString(R.string.artists_space);
            artistsCursor.close();
        }
        // This can create a Favorites playlist as a side effect when none exists yet.
        long favoritePlaylistId = MediaUtils.getPlaylistIdOrFavorites(context, "Favorites");
        int favoritesCount = countPlaylistMembers(favoritePlaylistId, context);
        counts[3] = favoritesCount + context.getString(R.string.songs_space);
        Cursor playlistCursor = musicResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null, MediaStore.Audio.Playlists.NAME);
        if (playlistCursor != null) {
            counts[4] = playlistCursor.getCount() + context.getString(R.string.playlist_space);
            playlistCursor.close();
        }
        // Slot 5 is always the empty string.
        counts[5] = "";
        long week_ago_timestamp = getWeekAgoTimestamp();
        // The weekly count uses the same filter as queryRecentlyAdded but only counts rows.
        Cursor cursor = musicResolver.query(musicUri, null, selection, null, MediaStore.Audio.Media.TITLE_KEY);
        if (cursor != null) {
            int size = 0;
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                    if (dateAdded.compareTo(week_ago_timestamp) < 0)
                        continue;
                    size++;
                }
            }
            counts[6] = size + context.getString(R.string.songs_space);
            cursor.close();
        }
        return counts;
    }

    /**
     * Returns the number of playlist rows, or 0 when the query yields no cursor.
     */
    public static int getPlaylistCount(Context context) {
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        Cursor cursor = musicResolver.query(musicUri,new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME);
        if (cursor != null) {
            int result = cursor.getCount();
            cursor.close();
            return result;
        }
        return 0;
    }

    /**
     * Formats a byte count with two decimals in KB, MB or GB, using 1024 steps. Example: 1,572,864
     * bytes gives "1.50 MB"; 512 bytes gives "0.50 KB".
     */
    public static String formatFileSize(Long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String filesize_string;
        // The Long is unboxed for the comparison, so size must not be null.
        if (size < 1048576.0f) {
            filesize_string = decimalFormat.format(size / 1024.0f) + " KB";
        } else if (size < 1073741824.0f) {
            filesize_string = decimalFormat.format(size / 1048576.0f) + " MB";
        } else if (size < 1099511627776.0f) {
            filesize_string = decimalFormat.format(size / 1073741824.0f) + " GB";
        } else {
            // Sizes of 2^40 bytes or more fall through to an empty string.
            filesize_string = "";
        }
        return filesize_string;
    }

    /**
     * Changes the NAME of the playlist row with the given _ID; an unknown ID updates nothing.
     */
    public static void renamePlaylist(Context context, String newName, long playlistID) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        String where = MediaStore.Audio.Playlists._ID + " =? ";
        String whereVal[] = {Long.toString(playlistID)};
        cv.put(MediaStore.Audio.PlaylistsColumns.NAME, newName);
        resolver.update(uri, cv, where, whereVal);
    }

    public static void deletePlaylist(Context context, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, MediaStore.Audio.Playlists._ID + " = " + playlistId, null);
        resolver.notifyChange(Uri.parse("content://media"), null);
    }

    /**
     * Values above 1 take the plural label. Both 0 and 1 take the singular one.
     */
    public static String formatSongCount(Context context, int songs) {
        if (songs > 1) {
            return songs + context.getString(R.string.songs_space);
        } else {
            return songs + context.getString(R.string.song_space);
        }
    }

    /**
     * Shares every song file in one ACTION_SEND_MULTIPLE chooser, each wrapped in a FileProvider
     * content Uri.
     */
    public static void shareSongs(Context context, ArrayList<Song> songs) {
        // With no songs, no chooser is shown.
        if (songs.isEmpty())
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("audio/*");
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            File file = new File(song.getPath());
            // Every song's path must be non-null and under a FileProvider path, or getUriForFile
            // throws before anything is shared.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            uris.add(uri);
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_sound_file)));
    }

    /**
     * Returns now minus seven days, in epoch seconds, to compare with DATE_ADDED.
     */
    private static Long getWeekAgoTimestamp() {
        long timestamp = System.currentTimeMillis();
        // 604,800,000 ms fits in an int, so the int product does not overflow before widening.
        long week = 1000 * 60 * 60 * 24 * 7;
        timestamp -= week;
        // Example: 1,700,000,000,000 ms minus 604,800,000 is 1,699,395,200,000, then divided by
        // 1000 gives 1,699,395,200.
        timestamp = timestamp / 1000;
        return timestamp;
    }

    /**
     * Copies a document's bytes into a file of the same name in a fixed folder on external storage
     * and returns that file.
     */
    public static File copyDocumentToFile(Context context, DocumentFile document) {
        // mkdirs creates any missing parent folders; its result is only logged.
        File mp3Dir = new File(Environment.getExternalStorageDirectory().toString() + "/Helloccc/");
        if (!mp3Dir.isDirectory()) {
            boolean done = mp3Dir.mkdirs();
            Log.d("ScnUtil", "copyFile: make directory" + done);
        }
        File fileToGive = new File(mp3Dir.getPath() + "/" + document.getName());
        try {
            // createNewFile returns false when the file exists; the stream below truncates and
            // rewrites it anyway.
            boolean created = fileToGive.createNewFile();
            Log.d("ScnUtil", "copyFile: create new file " + created);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The resolver's stream is cast to FileInputStream, so any other stream type throws
        // ClassCastException before copying.
        try (FileInputStream inputStream = (FileInputStream) context.getContentResolver().openInputStream(document.getUri());
             FileOutputStream outputStream = new FileOutputStream(fileToGive)) {
            int length;
            byte[] buffer = new byte[1024 * 3];
            // Copies 3 KB at a time until read returns -1 at end of stream.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The file is returned even when opening or copying failed, so it can be empty or partly
        // written.
        return fileToGive;
    }

    /**
     * Creates a new document named after fromFile inside directory and copies the bytes into it. IO errors
     * are only logged, and the new document is returned either way.
     */
    public static DocumentFile copyFileToDocument(Context context, File fromFile, DocumentFile directory) {
        // The new document gets the audio/mp3 MIME type and the source file's name; the provider
        // may change the name on a clash.
        DocumentFile newDocument = directory.createFile("audio/mp3", fromFile.getName());
        try (FileInputStream inputStream = new FileInputStream(fromFile);
             FileOutputStream outputStream = (FileOutputStream) context.getContentResolver().openOutputStream(newDocument.getUri())) {
            int length;
            byte[] buffer = new byte[1024 * 3];
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            Log.d("ScnUtil", "overWriteFile: fav done opening");
        } catch (FileNotFoundException e) {
            Log.d("ScnUtil", "overWriteFile: fav file not found");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newDocument;
    }

    /**
     * Deletes each song's file and its media row. Returns the songs whose file was deleted, in
     * input order.
     */
    public static ArrayList<Song> deleteSongs(Context context, ArrayList<Song> songs) {
        ArrayList<Song> deletedSongs = new ArrayList<>();
        for (Song song : songs) {
            // Songs without a path are skipped and left out of the result.
            if (song.getPath() == null) {
                continue;
            }
            boolean deleted = false;
            // Paths outside primary external storage are deleted through a Storage Access
            // Framework tree. The first persisted grant is used as the tree root; with none there
            // is no tree, and nothing is deleted.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    && !song.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
                List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
                DocumentFile tree = list.isEmpty() ? null : DocumentFile.fromTreeUri(context, list.get(0).getUri());
                // Example: "/storage/card/Music/a.mp3" splits into "", "storage", "card", "Music",
                // "a.mp3", so the walk visits "Music" then "a.mp3".
                String[] parts = song.getPath().split("\\/");
                // the first three path segments belong to the tree root
                for (int i = 3; i < parts.length; i++) {
                    if (tree != null) {
                        tree = tree.findFile(parts[i]);
                    }
                }
                // A missing segment turns tree null, and the song counts as not deleted.
                if (tree != null) {
                    deleted = tree.delete();
                }
                // The media row is removed only after the file itself is gone, so a failed delete
                // leaves the library unchanged.
                if (deleted) {
                    context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media._ID + " = " + song.getId(), null);
                }
            } else {
                if (song.getPath() != null) {
                    deleted = new File(song.getPath()).delete();
                }
                if (deleted) {

                    context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Media._ID + " = " + song.getId(), null);

                }
            }
            if (deleted) {
                deletedSongs.add(song);
            }
        }
        // Sent once after the loop, even when nothing was deleted.
        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
        return deletedSongs;
    }

    /**
     * Deletes one song's file, removes its media row on success, and returns whether the file was
     * deleted. No change notification is sent.
     */
    public static boolean deleteSong (Context context, Song song) {
        boolean deleted = false;
        // song.getPath() must be non-null on Lollipop and later, since contains is called on it
        // before the null check in the else branch.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && !song.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
            List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
            DocumentFile tree = list.isEmpty() ? null : DocumentFile.fromTreeUri(context, list.get(0).getUri());
            // Same walk as in deleteSongs: segments from index 3 onward are looked up one by one
            // under the first persisted tree.
            String[] parts = song.getPath().split("\\/");
            // the first three path segments belong to the tree root
            for (int i = 3; i < parts.length; i++) {
                if (tree != null) {
                    tree = tree.findFile(parts[i]);
                }
            }
            if (tree != null) {
                // DocumentFile.delete returns false when the provider refuses the delete.
                deleted = tree.delete();
            }
            if (deleted) {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media._ID + " = " + song.getId(), null);
            }
        } else {
            // Below Lollipop, or for paths on primary storage, the file is deleted directly with
            // java.io.File.
            if (song.getPath() != null) {
                deleted = new File(song.getPath()).delete();
            }
            if (deleted) {
                context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Audio.Media._ID + " = " + song.getId(), null);
            }
        }
        return deleted;
    }

    /**
     * Flags the song's own media row as a ringtone and makes that row the default ringtone, so
     * the song keeps its ID and playlist entries. Setting the default needs WRITE_SETTINGS on API
     * 23 and later; see checkWriteSettingsPermission.
     */
    public static void setAsRingtone(Context context, Song song){
        // The values rewrite the row's path, title, size and tags, with the ringtone flag set and
        // music kept on.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, song.getPath());
        values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
        // File.length returns 0 for a file that does not exist, so a missing file writes size 0.
        values.put(MediaStore.MediaColumns.SIZE, new File(song.getPath()).length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
        values.put(MediaStore.Audio.Media.DURATION, song.getDuration());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
        // The content URI is picked from the path, so the update goes to the table that holds this
        // path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getPath());
        String whereVal[] = {song.getPath()};
        String where = MediaStore.MediaColumns.DATA + " =? ";
        // The existing row for this path is updated in place, and the default ringtone points at
        // the song's own row.
        context.getContentResolver().update(uri, values, where, whereVal);
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        // The default ringtone is set to the external media URI plus the song's _ID.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, songUri);
        // The toast is shown whatever the update and the default-ringtone call did.
        Toast.makeText(context, R.string.toast_ringtone, Toast.LENGTH_SHORT).show();

    }

    /**
     * Returns true when the app may write system settings. Otherwise it shows a dialog that links
     * to the settings screen and returns false at once.
     */
    public static boolean checkWriteSettingsPermission(final Context context) {
        // Below Android M no runtime check is made and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean settingsCanWrite = Settings.System.canWrite(context);
            if(!settingsCanWrite) {
                // The theme wrapper lets an AppCompat dialog be built from a context that has no
                // AppCompat theme.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog_Alert));
                alertDialogBuilder.setTitle("Apply permission");
                alertDialogBuilder.setMessage("It is necessary to allow WRITE_SETTING permission to setting the default ringtone." +
                        " Do you want to allow ? ");
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        // NEW_TASK lets the settings screen start even when context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // Returns before the user answers. The grant, if any, comes later, so callers must
                // check again before writing settings.
                return false;
            }
            else {
                return true;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first song whose getPath() equals searchWord exactly, or -1.
     */
    public static int indexOfPath(ArrayList<Song> songList, String searchWord) {
        // Each song's path up to the match must be non-null, since equals is called on it.
        for (int i=0; i<songList.size(); i++) {
            if ((songList.get(i)).getPath().equals(searchWord)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends songs after the current members in one bulkInsert, with no -1 check and no toast.
     */
    public static void appendSongsToPlaylist(long playlistId, ArrayList<Song> songs, Context context) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        // Numbering starts after the current count. Example: 2 members plus 3 songs gives play
        // orders 3, 4 and 5.
        int base = countPlaylistMembers(playlistId, context);
        int size = songs.size();
        final ContentValues[] values = new ContentValues[size];
        for (int i=0; i<size; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i + 1);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).getId());
        }
        // The Uri from bulkInsert is ignored; only the notification follows.
        resolver.bulkInsert(uri, values);
        resolver.notifyChange(Uri.parse("content://media"), null);

    }

}
