/*
 * Wraps an inflated dashboard_item view and exposes its card, image and title views. The
 * ViewDataBinding callbacks are no-ops because nothing is bound through variables or observed
 * fields.
 */
package winston.churchill.quotes.dubapps.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import winston.churchill.quotes.dubapps.R;

/**
 * Binding of one dashboard tile (layout dashboard_item), written by hand: it has no variables
 * and no observed fields.
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	public DashboardItemBinding(View root) {
		// Passes no DataBindingComponent and zero local fields, which matches the empty
		// onFieldChange.
		super(null, root, 0);
		// The layout's root must be a CardView, or this cast throws ClassCastException.
		itemRoot = (CardView) root;
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return bind(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}

	public static DashboardItemBinding bind(View root) {
		return new DashboardItemBinding(root);
	}

	@Override
	protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
		return false;
	}

	@Override
	public boolean setVariable(int variableId, Object value) {
		// Returning false tells the caller that the variable id is not handled.
		return false;
	}

	@Override
	protected void executeBindings() {
	}

	@Override
	public void invalidateAll() {
	}

	@Override
	public boolean hasPendingBindings() {
		return false;
	}
}
