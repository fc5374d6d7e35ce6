/*
 * Carries the target ImageView and the asset path a load was started for. onImageLoaded applies a
 * result only while the view's tag still equals that path, which the caller sets before loading.
 */
package winston.churchill.quotes.dubapps;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Delivers one image loaded by ImageLoader to a view, if the view still waits for that asset path.
 */
public class ImageLoadCallback {
	private final WeakReference<ImageView> viewReference;
	private final String assetPath;

	public ImageLoadCallback(ImageView view, String assetPath) {
		// Held weakly so a pending decode does not keep a discarded view alive; a collected view
		// is skipped.
		this.viewReference = new WeakReference<ImageView>(view);
		this.assetPath = assetPath;
	}

	/**
	 * Runs on the main thread. A view that was recycled for another path keeps its image.
	 */
	public void onImageLoaded(BitmapDrawable drawable) {
		ImageView view = viewReference.get();
		if (view != null && assetPath.equals(view.getTag())) {
			view.setImageDrawable(drawable);
			// Clearing the tag marks the view as no longer waiting, so another delivery for the
			// same path is ignored.
			view.setTag(null);
		}
	}
}
