/*
 * A single-method callback that puts a tile's title and image into a data-binding object.
 */
package winston.churchill.quotes.dubapps;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;

/**
 * Writes one tile's data into its binding.
 */
public interface ItemBindingUtils {
	void bind(ViewDataBinding binding, String title, Drawable image);
}
