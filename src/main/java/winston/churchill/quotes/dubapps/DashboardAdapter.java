/*
 * Fills the dashboard grid with one tile for each title that also has a class name. Each tile is
 * bound through an ItemBindingUtils with its title and an image. A layout listener keeps the image
 * height at the configured ratio of its width. Tiles without an icon get a plain primary-colour
 * drawable. Taps pass the view and the holder to the listener, which works out the position from
 * the holder.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import winston.churchill.quotes.dubapps.binding.DashboardItemBinding;

/**
 * The dashboard tiles: titles from activity_000_titles, targets from the dashboard's class names,
 * images from the optional activity_000_icons (a plain colour tile where there is none).
 */
public class DashboardAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	private final Context context;
	private final OnItemClickListener listener;
	private final String[] titles;
	private final int count;
	private final float heightRatio;
	private final int iconsId;

	public DashboardAdapter(Context context, OnItemClickListener listener, String aspectRatio) {
		this.context = context;
		this.listener = listener;
		titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// The context must be a DashboardActivity, otherwise this cast throws.
		String[] classes = ((DashboardActivity) context).getClassNamesArray(context);
		// Titles or class names beyond the shorter of the two arrays get no tile.
		count = Math.min(titles.length, classes.length);
		String[] ratio = aspectRatio.split(":");
		// "W:H" is turned into height per width. For example, "16:9" gives 0.5625, so a 320 px
		// wide image becomes 180 px high. A string without a colon throws here.
		heightRatio = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
		// getIdentifier returns 0 when the app has no activity_000_icons array, and getImage
		// treats 0 as no icons.
		iconsId = context.getResources().getIdentifier("activity_000_icons", "array", context.getPackageName());
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		return count;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids. The titles and count are fixed when the adapter is built, so
		// these ids stay stable.
		return position;
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(context), parent, false);
		final ItemViewHolder holder = new ItemViewHolder(binding);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		// The image height follows the tile width at the "W:H" ratio.
		binding.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View image, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The new height is posted instead of being set during the current layout pass.
				// The inequality check stops further posts once the height matches.
				final int height = Math.round((right - left) * heightRatio);
				if (image.getLayoutParams().height != height) {
					image.post(new Runnable() {
						@Override
						public void run() {
							image.getLayoutParams().height = height;
							image.requestLayout();
						}
					});
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// The listener may supply its own binding. Otherwise the default one fills in the title
		// and image.
		ItemBindingUtils utils = listener instanceof ItemBindingAware
				? ((ItemBindingAware) listener).getItemBindingUtils() : new DefaultItemBindingUtils();
		utils.bind(holder.binding, titles[position], getImage(position));
	}

	private Drawable getImage(int position) {
		if (iconsId != 0) {
			// The typed array is obtained on each bind and recycled in finally, whether or not an
			// icon is found.
			TypedArray icons = context.getResources().obtainTypedArray(iconsId);
			try {
				// A position past the end of the icon array, or an entry with no drawable, falls
				// through to the colour tile.
				Drawable icon = position < icons.length() ? icons.getDrawable(position) : null;
				if (icon != null) {
					return icon;
				}
			} finally {
				icons.recycle();
			}
		}
		return new ColorDrawable(ThemeUtils.getColorFromAttr(context, R.attr.colorPrimary));
	}
}
