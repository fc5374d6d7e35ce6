/*
 * Default tile binding: sets the title text and the image drawable on a DashboardItemBinding. A
 * binding of any other type makes the cast throw ClassCastException.
 */
package winston.churchill.quotes.dubapps;

import android.databinding.ViewDataBinding;
import android.graphics.drawable.Drawable;

import winston.churchill.quotes.dubapps.binding.DashboardItemBinding;

public class DefaultItemBindingUtils implements ItemBindingUtils {
	public DefaultItemBindingUtils() {
	}

	@Override
	public void bind(ViewDataBinding binding, String title, Drawable image) {
		DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
		itemBinding.itemTitle.setText(title);
		itemBinding.itemImage.setImageDrawable(image);
	}
}
