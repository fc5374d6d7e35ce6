/*
 * Shows a grid dashboard whose items each start another screen, with the target class names and
 * titles stored in two string-array resources. The overrides below answer DashboardActivity hooks
 * with fixed values for layout, decoration, analytics, ads and toolbar. A click on an item arrives
 * at the holder-based onItemClick, which passes the adapter position, item id and binding to the
 * main onItemClick. That method looks up the class and title at that position, tags shared-element
 * views when transitions are on, launches the target and resets NavigationState.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import winston.churchill.quotes.dubapps.binding.DashboardItemBinding;

public class Dashboard_000 extends DashboardActivity implements OnItemClickListener, ItemBindingAware {
	/**
	 * Because this is a static final true, isRootDashboard always returns true and
	 * isParentReachable always returns false.
	 */
	private static final boolean rootDashboard = true;

	/**
	 * Shared by every instance of this dashboard; only isParentReachable uses it, with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Static, so the first getItemBindingUtils call creates one instance that every later instance
	 * of this dashboard reuses.
	 */
	private static DefaultItemBindingUtils itemBindingUtils;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of this dashboard
	 * in the task and brings that instance forward, instead of stacking a second copy.
	 */
	public static Intent createIntent(Context context) {
		final Intent intent = new Intent(context, Dashboard_000.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private boolean initialized = true;

	private boolean active = true;

	// Releases drawable callbacks and child views so the view tree can be collected.
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					unbindDrawables(group.getChildAt(i));
				}
				// Children are removed only after each child has been visited, so every
				// descendant's background callback is cleared first.
				group.removeAllViews();
			}
		}
	}

	@Override
	protected DashboardAdapter createAdapter() {
		return new DashboardAdapter(this, this, "3:1");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	/**
	 * Class.cast throws ClassCastException when the binding is not a DashboardItemBinding.
	 */
	public DashboardItemBinding getBinding(ViewDataBinding binding) {
		return DashboardItemBinding.class.cast(binding);
	}

	@Override
	public String[] getClassNamesArray(Context context) {
		// Reads the same array as getParentClassNamesArray, but through the caller's context
		// rather than this activity's resources.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		return 4;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	public Class<DashboardItemBinding> getItemBindingClass() {
		return DashboardItemBinding.class;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}

		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Only a non-root dashboard asks navigationHelper. With rootDashboard fixed to true, the
		// check is skipped and the method falls through to false.
		if (!(isRootDashboard())) {
			if (navigationHelper.isReachable(this, "material")) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(View view, int position, long id, ViewDataBinding binding) {
		// Both arrays are indexed with the same position, so titles must be at least as long as
		// classes. A negative position (no row) or one at or past classes.length is ignored.
		String[] titles = getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);

		if ((position >= 0) && (position < classes.length)) {
			if (sharedElementsEnabled) {
				// Reads the app_bar_layout attribute from the target activity's theme to decide
				// where the card's image and title should land.
				int layout = ThemeUtils.getThemeAttributeInt(ThemeUtils.getActivityTheme(this, classes[position]), R.attr.app_bar_layout);

				boolean appBarCollapsing = false;
				boolean appBarNoImage = false;

				// Here is how each layout is mapped. A collapsing bar without an image sets both
				// flags. A collapsing bar with an image sets only appBarCollapsing. A standard bar
				// without an image sets only appBarNoImage. Any other layout leaves both flags
				// false.
				switch (layout) {
					case R.layout.collapsing_app_bar_no_image:
						appBarCollapsing = true;
						appBarNoImage = true;
						break;
					case R.layout.collapsing_app_bar_with_image:
						appBarCollapsing = true;
						break;
					case R.layout.standard_app_bar_no_image:
						appBarNoImage = true;
						break;
				}

				DashboardItemBinding itemBinding = (DashboardItemBinding) binding;

				CardView root = itemBinding.itemRoot;
				if (root != null) {
					// Adding the item id keeps each card's name unique; for example, id 7 gives
					// "item_root_7".
					android.support.v4.view.ViewCompat.setTransitionName(root, "item_root_" + String.valueOf(id));
				}

				ImageView image = itemBinding.itemImage;
				if (image != null) {
					android.support.v4.view.ViewCompat.setTransitionName(image, "item_image_" + String.valueOf(id));
				}

				// findViewById returns null when this window has no such system bar background
				// view.
				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navigationBar = findViewById(android.R.id.navigationBarBackground);

				List<android.support.v4.util.Pair<View,String>> sharedViews = new ArrayList<>(8);

				// The image goes to "activity_image" only when it shows a real picture, not a
				// ColorDrawable, and the target bar has an image. For example,
				// collapsing_app_bar_no_image sets appBarNoImage, so the image goes to
				// "app_bar_layout".
				if (image != null) {
					String transitionLocation = "app_bar_layout";
					if (!(image.getDrawable() instanceof ColorDrawable)) {
						if (!appBarNoImage) {
							transitionLocation = "activity_image";
						}
					}

					sharedViews.add(android.support.v4.util.Pair.create((View)image, transitionLocation));
				}

				TextView title = itemBinding.itemTitle;

				if (title != null) {
					android.support.v4.view.ViewCompat.setTransitionName(title, "item_title_" + String.valueOf(id));

					// The title goes to "collapsing_toolbar" when the target bar collapses,
					// otherwise to "toolbar".
					String transitionLocation = "toolbar";

					if (appBarCollapsing) {
						transitionLocation = "collapsing_toolbar";
					}

					sharedViews.add(android.support.v4.util.Pair.create((View)title, transitionLocation));

				}

				sharedViews.add(android.support.v4.util.Pair.create(statusBar, "android:status:background"));
				sharedViews.add(android.support.v4.util.Pair.create(navigationBar, "android:navigation:background"));

				sharedViews.add(android.support.v4.util.Pair.create((View)toolbar, "toolbar"));

				sharedViews.toArray(new android.support.v4.util.Pair[sharedViews.size()]);
				ActivityLauncher.launch(this, classes[position], titles[position]);
			} else {
				ActivityLauncher.launch(this, classes[position], titles[position]);
			}

			// Navigation state is reset only after a launch; a click outside the array range
			// leaves it unchanged.
			NavigationState.restoring = false;
			NavigationState.depth = 0;
		}
	}

	@Override
	public void onItemClick(View view, ItemViewHolder holder) {
		// A negative adapter position, such as one reported while the row is being removed, is
		// dropped by the range check in the overload.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
}
