/*
 * Exercises the content provider that serves assets. A query on the authority plus an asset path
 * returns a row with the file name, byte size and MIME type, and openAssetFileDescriptor yields
 * the asset's exact bytes. A path with no asset throws FileNotFoundException, and its query cursor
 * has no size column. Expected bytes come from reading the asset directly through
 * PhotoGalleryTest.asset.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;

/** FileAssetProvider, reached as a receiving app reaches it: through a ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
	/**
	 * Authority prefix; the rest of the URI is the path inside the app's assets.
	 */
	private static final String BASE = "content://winston.churchill.quotes.dubapps.provider.FileAssetProvider/";
	private static final String PHOTO = "Photogallery_1598463436_0a529c3386/gallery_0/photo_0.png";

	@Test
	public void queryDescribesTheAssetAndOpenAssetFileOpensIt() throws Exception {
		ContentResolver resolver = SystemHost.app().getContentResolver();
		// Read straight from the app's assets, these bytes are what both the reported size and the
		// opened file are compared with.
		byte[] photo = PhotoGalleryTest.asset(PHOTO);

		try (Cursor cursor = resolver.query(Uri.parse(BASE + PHOTO), null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("photo_0.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(photo.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
			assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
		}

		AssetFileDescriptor file = resolver.openAssetFileDescriptor(Uri.parse(BASE + PHOTO), "r");
		assertEquals(photo.length, file.getLength());
		assertArrayEquals(photo, PhotoGalleryTest.read(file.createInputStream()));
	}

	@Test
	public void anUnknownPathIsNotFoundAndHasNoSize() throws Exception {
		ContentResolver resolver = SystemHost.app().getContentResolver();
		Uri missing = Uri.parse(BASE + "Photogallery_1598463436_0a529c3386/gallery_0/missing.png");
		try {
			resolver.openAssetFileDescriptor(missing, "r");
			fail();
		} catch (FileNotFoundException e) {
			// The message is the unable_to_open_file string formatted with the requested URI.
			assertEquals(SystemHost.app().getString(R.string.unable_to_open_file, missing), e.getMessage());
		}

		// The query still returns a cursor rather than throwing, and try-with-resources closes it.
		try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
			assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
		}
	}
}
