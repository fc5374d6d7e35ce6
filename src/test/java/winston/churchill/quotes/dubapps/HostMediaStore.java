/*
 * Keeps inserted file paths in a list and answers lookups by path. insert appends the _data value
 * and returns the content URI with the list size as its id. query returns an _ID row for each
 * stored path equal to the first selection argument. Nothing is ever removed, and delete and
 * update change nothing and report zero rows.
 */
package winston.churchill.quotes.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as an app targeting API 28 sees it, for the tests: image rows found
 * and added by file path (_data). Robolectric's FakeMediaProvider refuses _data, as the media store
 * does for apps under scoped storage. Install with
 * {@code Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY)}.
 */
public class HostMediaStore extends ContentProvider {
	/**
	 * Row id n is paths.get(n - 1), so ids start at 1 and follow insert order.
	 */
	private final List<String> paths = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Rows whose _data equals the one selection argument. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID });
		for (int i = 0; i < paths.size(); i++) {
			// The selection string itself is ignored, and selectionArgs must hold at least one
			// element. A path inserted twice matches twice: inserts of a, b, a give ids 1 and 3
			// for a.
			if (paths.get(i).equals(selectionArgs[0])) {
				cursor.addRow(new Object[] { i + 1 });
			}
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
		// After the first insert the size is 1, so the URI ends in /1, the same id that query
		// reports for that path.
		return ContentUris.withAppendedId(uri, paths.size());
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
