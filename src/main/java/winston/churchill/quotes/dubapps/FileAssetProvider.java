/*
 * Serves files bundled in the app's assets, using the URI path without its leading slash as the
 * asset name. The asset manager is obtained in onCreate, which the platform calls before any other
 * method here. The two open methods return asset file descriptors. query builds a one-row cursor
 * with the name, the size when it is known, the type and a data value. Every URI is typed
 * "image/jpeg", and insert, update and delete change nothing.
 */
package winston.churchill.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    /**
     * Assigned in onCreate; every open and query call reads assets through it.
     */
    private AssetManager assetManager;

    /**
     * Formats the unable_to_open_file string with the URI, using the application instance's
     * resources.
     */
    private static String buildOpenErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The type is fixed and does not depend on the URI or on the file's real contents.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                // openFd only works for assets stored uncompressed in the package; for others it
                // throws an IOException, which becomes the FileNotFoundException below.
                return assetManager.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        }

        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Since openAssetFile is overridden, descriptor requests made through ContentResolver are
        // served there and not here.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException {
        // Behaves the same as openAssetFile and ignores the requested MIME type and options.
        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                return assetManager.openFd(path);
            } catch (IOException e) {
                throw new FileNotFoundException(buildOpenErrorMessage(uri));
            }
        }

        throw new FileNotFoundException(buildOpenErrorMessage(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Size stays 0 when the asset cannot be opened or is empty, and that makes the cursor
        // leave out the SIZE column.
        long size = 0L;

        String path = uri.getPath().substring(1);
        if (path != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = assetManager.openFd(path);
                if (assetFileDescriptor != null) {
                    size = assetFileDescriptor.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed at
                        // once and a failed close is ignored.
                        assetFileDescriptor.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }

        // The selection, projection and sort order are ignored. For example, a 2048-byte asset
        // gives the row [name, 2048, "image/jpeg", name], while a missing asset gives [name,
        // "image/jpeg", name].
        String columns[] = size == 0 ? new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA} : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        // The DATA column holds the last path segment, the same value as the display name.
        cursor.addRow(size == 0 ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } : new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No rows are ever changed, so this always reports 0.
        return 0;
    }
}
