/*
 * Static pass-through to FileProvider.getUriForFile, turning a file under a provider authority
 * into a content Uri; it keeps no state.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Content Uris for files shared through the support FileProvider.
 */
public final class FileProviderWrapper {
	/**
	 * @throws IllegalArgumentException when the file is outside the provider's paths
	 */
	public static Uri getUriForFile(Context context, String authority, File file) {
		return FileProvider.getUriForFile(context, authority, file);
	}
}
