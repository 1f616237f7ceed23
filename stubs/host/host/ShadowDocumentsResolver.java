/*
 * Only queries whose provider is a DocumentsProvider are rerouted, and selection, selectionArgs
 * and sortOrder are then dropped.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Android's content resolver hands a query to a DocumentsProvider in the bundle form, as on
 * Android 8 and later; Robolectric's hands on the plain form, which a DocumentsProvider refuses.
 */
@Implements(ContentResolver.class)
public class ShadowDocumentsResolver extends ShadowContentResolver {

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider)
            return provider.query(uri, projection, (Bundle) null, null);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
