/*
 * Base screen for a tile dashboard. Subclasses supply layout, decoration, background, ad and share
 * settings through the abstract getters, and onCreate reads them once to set up the RecyclerView,
 * the background image and the banner. In grid style (layout style 0) the span count is the
 * maximum for the current orientation, raised to the minimum if needed. Each tile's span is then
 * worked out at layout time from the recycler's measured width. The options menu can add a share
 * action that sends a fixed text through a chooser, and back on a root dashboard finishes the
 * activity.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The root grid of screen tiles.
 */
public abstract class DashboardActivity extends AndromoActivity {
	protected boolean sharedElementsEnabled = false;

	protected abstract DashboardAdapter createAdapter();

	public abstract String[] getClassNamesArray(Context context);

	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isRootDashboard();

	protected abstract boolean isShareActionEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		if (getLayoutStyle() == 0) {
			boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			// Example: min spans 2 and a portrait max of 4 give 4 spans in portrait. A portrait
			// max of 1 would be raised to the minimum of 2.
			final int spans = Math.max(getLayoutMinSpans(),
					landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
			final float density = getResources().getDisplayMetrics().density;
			GridLayoutManager layoutManager = new ColumnGridLayoutManager(this, spans);
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (getLayoutMatchNaturalSpanSize()) {
						// The width is read on every call. Before the recycler is laid out it is
						// 0, so every tile falls back to one span.
						float spanWidth = (float) recycler.getWidth() / spans;
						if (spanWidth <= 0) {
							return 1;
						}
						float tileWidth = getLayoutMinSpanSize() * density;
						if (getLayoutMaxSpanSize() > 0) {
							tileWidth = Math.min(tileWidth, getLayoutMaxSpanSize() * density);
						}
						// Example: 4 spans on a 1080 px recycler give 270 px per span. A minimum
						// tile size of 160 dp at density 3 is 480 px, and ceil(480 / 270) = 2
						// spans. The result is clamped to 1..spans, and a max size of 0 or less
						// applies no cap.
						return Math.max(1, Math.min(spans, (int) Math.ceil(tileWidth / spanWidth)));
					}
					// Without natural sizing, the span is spans divided by columns, floored and at
					// least 1. For example, 4 spans and 2 columns give 2, and 4 spans and 3
					// columns give 1.
					return Math.max(1, spans / getLayoutColumns());
				}
			});
			recycler.setLayoutManager(layoutManager);
		} else {
			recycler.setLayoutManager(new LinearLayoutManager(this));
		}

		// Only decoration type 1 adds spacing between tiles. Any other value leaves them without
		// spacing.
		if (getDecorationType() == 1) {
			recycler.addItemDecoration(new SpacingItemDecoration(this, getDecorationSize()));
		}
		recycler.setAdapter(createAdapter());

		ImageView background = (ImageView) findViewById(R.id.dashboard_background);
		if (getBackgroundImageEnabled()) {
			background.setImageResource(getBackgroundImageDrawableId());
			background.setVisibility(View.VISIBLE);
		} else {
			background.setVisibility(View.GONE);
		}

		if (getShowAdsOnDashboard()) {
			AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isShareActionEnabled()) {
			menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share)
					.setIcon(R.drawable.ic_share_black_24dp)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.share) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.dashboard_share_text));
			startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// A root dashboard finishes itself here instead of taking the default back handling.
		if (isRootDashboard()) {
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
