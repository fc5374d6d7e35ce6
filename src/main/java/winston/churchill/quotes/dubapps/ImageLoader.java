/*
 * A per-application singleton that serves asset images from an LruCache sized in bytes. On a miss
 * it decodes them on one shared background thread, downsampled to the screen's longer side.
 * loadBitmap returns a cached drawable at once, or it queues a decode whose result is cached and
 * then posted to the main thread for the callback. getInstance replaces the instance, and its
 * cache with it, when called with a different application context.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the gallery's images from the assets and keeps them in a memory cache.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";

	/**
	 * Static and single-threaded, so decodes from all instances run one after another in
	 * submission order.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static ImageLoader instance;

	private final Context appContext;
	private final AssetManager assets;
	private final Resources resources;
	private final LruCache<String, BitmapDrawable> cache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(Context context) {
		appContext = context;
		assets = context.getAssets();
		resources = context.getResources();
		// One eighth of the maximum heap, in bytes: a 256 MB heap gives a 32 MB cache.
		int cacheBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, BitmapDrawable>(cacheBytes) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// Charged by the bitmap's pixel bytes, so the limit above counts bytes, not
				// entries.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/** The loader of the running application. */
	public static synchronized ImageLoader getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new ImageLoader(appContext);
		}
		return instance;
	}

	/**
	 * Returns the cached image of an asset, or null after starting to decode it in the background;
	 * the callback then receives it on the main thread. A failed decode is logged and not
	 * delivered.
	 */
	public BitmapDrawable loadBitmap(final String assetPath, final ImageLoadCallback callback) {
		// Two misses for the same path before the first decode finishes each queue a decode, and
		// both callbacks receive a drawable.
		BitmapDrawable cached = cache.get(assetPath);
		if (cached != null) {
			return cached;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final BitmapDrawable drawable = decode(assetPath);
				if (drawable == null) {
					return;
				}
				// Cached before posting, so a lookup on the main thread after the callback finds
				// it.
				cache.put(assetPath, drawable);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(drawable);
					}
				});
			}
		});
		return null;
	}

	private BitmapDrawable decode(String assetPath) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// The longer display side bounds both image sides; a value of 0 leaves the sample size at
		// 1.
		int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// A bounds-only pass: it fills outWidth and outHeight without allocating pixels, and
			// its return value is ignored.
			decodeStream(assetPath, options);
			int sampleSize = 1;
			// Doubles until both sides fit. Example: a 4000×3000 asset on a 1920-pixel side still
			// has 2000 > 1920 at a sample size of 2, so it stops at 4 and decodes 1000×750. If the
			// bounds could not be read, both sides are -1 and this stays 1.
			while (maxSide > 0 && (options.outWidth / sampleSize > maxSide || options.outHeight / sampleSize > maxSide)) {
				sampleSize *= 2;
			}
			// Fresh options, so inJustDecodeBounds is off for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = decodeStream(assetPath, options);
			if (bitmap == null) {
				Log.w(TAG, "Unable to decode " + assetPath);
				return null;
			}
			return new BitmapDrawable(resources, bitmap);
		} catch (IOException e) {
			Log.w(TAG, "Unable to open " + assetPath, e);
			return null;
		}
	}

	private Bitmap decodeStream(String assetPath, BitmapFactory.Options options) throws IOException {
		// Each pass opens its own stream, since the bounds pass has consumed the previous one.
		InputStream in = assets.open(assetPath);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
