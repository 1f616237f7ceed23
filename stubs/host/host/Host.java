/*
 * installMediaStore must run before addSong, whose insert goes to the "media" authority that only
 * it registers.
 */
package host;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import com.renroRix.musicplayer.AudioPlayService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part that Android would do for the app: the media store stand-in registered, small
 * tagged audio files made and indexed as the media scanner would, Robolectric's media player
 * told the length of each file, and the playback service bound.
 */
public class Host {

    /** Registers the media store stand-in under the authority "media". */
    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Creates the playback service and hands its binder to whoever binds it, as Android does for a
     * bound service; Robolectric otherwise connects with no binder.
     */
    public static AudioPlayService createPlayService(Application app) {
        // A player used in the wrong state reports an error, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        AudioPlayService service = Robolectric.buildService(AudioPlayService.class).create().get();
        Intent intent = new Intent(app, AudioPlayService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Writes a silent MP3 file of the given seconds with an ID3 tag, and indexes it in the media
     * store. Returns the song's media id.
     */
    public static long addSong(Context context, File file, String title, String artist, String album,
                               String year, String genre, int seconds) throws Exception {
        file.getParentFile().mkdirs();
        // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417-byte frames of silence, about 38 a second.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < seconds * 39; i++)
            out.write(frame);
        out.close();
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        tag.setField(FieldKey.YEAR, year);
        tag.setField(FieldKey.GENRE, genre);
        audio.commit();

        ContentValues values = readTags(file);
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The second MediaInfo argument is the preparation delay, zero here, so preparing any of
        // these files takes no simulated time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(values.getAsInteger(MediaStore.Audio.Media.DURATION), 0));
        return ContentUris.parseId(uri);
    }

    /** The media store columns a scan reads from a file's tag, or null where it cannot be read. */
    static ContentValues readTags(File file) {
        try {
            AudioFile audio = AudioFileIO.read(file);
            Tag tag = audio.getTag();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, tag.getFirst(FieldKey.TITLE));
            values.put(MediaStore.Audio.Media.ARTIST, tag.getFirst(FieldKey.ARTIST));
            values.put(MediaStore.Audio.Media.ALBUM, tag.getFirst(FieldKey.ALBUM));
            values.put(MediaStore.Audio.Media.YEAR, tag.getFirst(FieldKey.YEAR));
            values.put("genre", tag.getFirst(FieldKey.GENRE));
            // getTrackLength gives whole seconds, so every duration here is a multiple of 1000 ms,
            // where a device's scanner keeps milliseconds.
            values.put(MediaStore.Audio.Media.DURATION, audio.getAudioHeader().getTrackLength() * 1000);
            values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
            return values;
        } catch (Exception e) {
            return null;
        }
    }
}
