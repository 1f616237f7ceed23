/*
 * mimeTypes is ignored. A file with no media store row, or with unreadable tags, is not added but
 * reported with a null uri, where a device scan would insert it.
 */
package host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for Android's media scanner, whose Robolectric shadow never calls back: it rereads
 * each scanned file's tags into the media store row of that path, then calls onScanCompleted.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = null;
            String[] where = {path};
            ContentValues values = Host.readTags(new File(path));
            if (values != null) {
                context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.Audio.Media.DATA + " = ?", where);
                Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + " = ?", where, null);
                if (cursor.moveToFirst())
                    uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                cursor.close();
            }
            if (callback != null)
                callback.onScanCompleted(path, uri);
        }
    }
}
