package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's media store (authority "media"), which Robolectric lacks: audio rows in
 * SQLite, with albums, artists, artist albums, the audio files view and genres derived from them,
 * playlists and their members with play order, and album art read from the audio file's tag.
 * The app's own selections and sort orders run against these tables.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, GENRES = 3, ALBUMS = 4, ARTISTS = 5,
            ARTIST_ALBUMS = 6, PLAYLISTS = 7, PLAYLIST_ID = 8, MEMBERS = 9, MEMBER_ID = 10,
            ALBUM_ART = 11, FILES = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * segment accepts any volume name, and every volume reads and writes the same
        // tables.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/media/#/genres", GENRES);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", MEMBER_ID);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
        MATCHER.addURI("media", "*/file", FILES);
    }

    private static final String ALBUM_COLUMNS = "album_id AS _id, album, MAX(artist) AS artist, album_key,"
            + " COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so every row vanishes whenever a new provider
        // is created.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER,"
                + " album_key TEXT, duration INTEGER, track INTEGER, year INTEGER, genre TEXT,"
                + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT " + ALBUM_COLUMNS + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id,"
                + " m.play_order, a._data, a.title, a.title_key, a.artist, a.artist_id, a.album, a.album_id,"
                + " a.duration, a.track, a.year, a.is_music, a.date_added, a.date_modified"
                + " FROM members m JOIN audio a ON a._id = m.audio_id");
        db.execSQL("CREATE VIEW files AS SELECT _id, _data, title, mime_type, _size, date_added,"
                + " date_modified, 2 AS media_type FROM audio");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        switch (MATCHER.match(uri)) {
            case AUDIO: builder.setTables("audio"); break;
            case AUDIO_ID: builder.setTables("audio"); builder.appendWhere("_id = " + Long.parseLong(id)); break;
            case GENRES:
                // Each audio row yields at most one genre. The _id here is the audio id, not an id
                // of the genre's own as on the platform.
                builder.setTables("(SELECT _id, genre AS name FROM audio WHERE genre IS NOT NULL)");
                builder.appendWhere("_id = " + Long.parseLong(id));
                break;
            case ALBUMS: builder.setTables("albums"); break;
            case ARTISTS: builder.setTables("artists"); break;
            case ARTIST_ALBUMS:
                builder.setTables("(SELECT " + ALBUM_COLUMNS + " FROM audio WHERE artist_id = "
                        + Long.parseLong(id) + " GROUP BY album_id)");
                break;
            case PLAYLISTS: builder.setTables("playlists"); break;
            case PLAYLIST_ID: builder.setTables("playlists"); builder.appendWhere("_id = " + Long.parseLong(id)); break;
            case MEMBERS:
                builder.setTables("playlist_members");
                builder.appendWhere("playlist_id = " + Long.parseLong(id));
                break;
            case FILES: builder.setTables("files"); break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        long id;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                if (!values.containsKey("album_id"))
                    values.put("album_id", idOf("album", values.getAsString("album"), "album_id"));
                if (!values.containsKey("artist_id"))
                    values.put("artist_id", idOf("artist", values.getAsString("artist"), "artist_id"));
                if (!values.containsKey("date_added")) values.put("date_added", now);
                if (!values.containsKey("date_modified")) values.put("date_modified", now);
                putKeys(values);
                id = db.insert("audio", null, values);
                break;
            case PLAYLISTS:
                values.put("date_added", now);
                values.put("date_modified", now);
                id = db.insert("playlists", null, values);
                break;
            case MEMBERS:
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("members", null, values);
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                values = new ContentValues(values);
                putKeys(values);
                count = db.update("audio", values, selection, selectionArgs);
                break;
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case MEMBER_ID:
                // Members.moveItem: the member at position "from" moves to position "to".
                count = move(Long.parseLong(uri.getPathSegments().get(3)),
                        Integer.parseInt(uri.getLastPathSegment()), values.getAsInteger("play_order"));
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                count = db.delete("audio", selection, selectionArgs);
                db.delete("members", "audio_id NOT IN (SELECT _id FROM audio)", null);
                Cursor playlists = db.rawQuery("SELECT _id FROM playlists", null);
                while (playlists.moveToNext())
                    renumber(playlists.getLong(0));
                playlists.close();
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                db.delete("members", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
                break;
            case MEMBERS:
                long playlistId = Long.parseLong(uri.getPathSegments().get(3));
                count = db.delete("members", "playlist_id = " + playlistId
                        + (selection == null ? "" : " AND (" + selection + ")"), selectionArgs);
                renumber(playlistId);
                break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform gives MIME types for its URIs.
        return null;
    }

    /** Album art: the artwork in the tag of the album's first audio file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART)
            throw new FileNotFoundException(uri.toString());
        Cursor cursor = db.rawQuery("SELECT _data FROM audio WHERE album_id = ? ORDER BY track",
                new String[]{uri.getLastPathSegment()});
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        try {
            Tag tag = path == null ? null : AudioFileIO.read(new File(path)).getTag();
            Artwork artwork = tag == null ? null : tag.getFirstArtwork();
            if (artwork == null)
                throw new FileNotFoundException("No album art for " + uri);
            File art = File.createTempFile("albumart", ".img", getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(art);
            out.write(artwork.getBinaryData());
            out.close();
            return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** The id of the album or artist of that name, or a new one. */
    private long idOf(String column, String name, String idColumn) {
        // The first row is the id of an audio row with that name, if any. The UNION ALL row after
        // it, such as 5 when the largest id is 4, is read only when none matches.
        Cursor cursor = db.rawQuery("SELECT " + idColumn + " FROM audio WHERE " + column + " IS ?"
                + " UNION ALL SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio", new String[]{String.valueOf(name)});
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }

    private static void putKeys(ContentValues values) {
        for (String column : new String[]{"title", "artist", "album"}) {
            if (values.containsKey(column)) {
                String name = values.getAsString(column);
                // Keys here are only trimmed and lower-cased, while the platform's
                // MediaStore.Audio.keyFor also drops leading articles such as "the", so sorting by
                // key can differ.
                values.put(column + "_key", name == null ? null : name.trim().toLowerCase());
            }
        }
    }

    private int move(long playlistId, int from, int to) {
        Cursor cursor = db.rawQuery("SELECT _id FROM members WHERE playlist_id = ? ORDER BY play_order",
                new String[]{String.valueOf(playlistId)});
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext())
            ids.add(cursor.getLong(0));
        cursor.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size())
            return 0;
        // For example, members A, B, C with from 0 and to 2 become B, C, A and get play orders 1,
        // 2, 3. An index outside 0 to size-1 changes nothing and returns 0.
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++)
            db.execSQL("UPDATE members SET play_order = ? WHERE _id = ?", new Object[]{i + 1, ids.get(i)});
        return 1;
    }

    /** Closes the gaps that removed members leave: the platform keeps play orders 1..n. */
    private void renumber(long playlistId) {
        move(playlistId, 0, 0);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
