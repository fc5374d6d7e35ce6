/*
 * Converts a dp spacing to pixels once, then applies half of it to each side of every item.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around list and grid items: every side gets half the spacing.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	public SpacingItemDecoration(Context context, float spacingDp) {
		// Neighbouring items sit twice this apart, and the outer edges get it once; for example,
		// 8dp at density 2.0 gives 8px per side and 16px between items.
		halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
