/*
 * A RecyclerView holder that keeps one tile's data binding and gives the binding's root to the
 * base class as the item view.
 */
package winston.churchill.quotes.dubapps;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds one tile binding.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public ItemViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
