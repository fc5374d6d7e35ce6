/*
 * A GridLayoutManager that, on tablets, raises its column count to fit the RecyclerView's actual
 * width. When attached to a window, it computes a span count starting from the constructor's
 * count. If the view has not been laid out yet, a one-shot global layout listener repeats the
 * calculation after layout. The RecyclerView is held weakly and cleared on detach, so without an
 * attached view the calculation returns the suggested count.
 */
package winston.churchill.quotes.dubapps;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the value last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given at construction; each recalculation starts from it, not from a raised count.
     */
    protected final int suggestedSpanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.suggestedSpanCount = spanCount;
    }

    /**
     * Tries counts from suggestedSpanCount up to suggestedSpanCount + 8 and keeps the one whose
     * column width is closest to the preferred grid width divided by suggestedSpanCount. Example:
     * width 1200, preferred grid width 900 and suggested 3 give a target of 300. Three columns
     * give 400 (diff 100) and four give 300 (diff 0). Five give 240 (diff 60, larger than the last
     * diff), so the loop stops and returns 4. Non-tablet devices keep the suggested count.
     */
    protected final int calculateSpanCount(int suggestedSpanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return suggestedSpanCount;
        }

        // A width of 0 means no layout has happened yet. The suggested count is used for now, and
        // the listener recomputes once a width exists.
        if (rv.getWidth() == 0) {
            final ViewTreeObserver observer = rv.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnLayoutListener(rv));

            return suggestedSpanCount;
        }

        Context context = rv.getContext();
        int count = suggestedSpanCount;
        if (ThemeUtils.isTablet(context)) {
            // Determine best span count based on width
            // (Spacing is *not* taken into account)
            int width = rv.getWidth();
            int suggestedColumnWidth = ThemeUtils.getPreferredGridWidth(context) / suggestedSpanCount;
            int diff;
            int bestDiff = Integer.MAX_VALUE;
            int lastDiff = bestDiff;

            for (int i = 0; i < 9; i++) {
                int candidateCount = suggestedSpanCount + i;
                int columnWidth = width / candidateCount;
                diff = Math.abs(columnWidth - suggestedColumnWidth);
                if (diff < bestDiff) {
                    bestDiff = diff;
                    count = candidateCount;
                }
                else {
                    // Optimization: Since the algorithm is looking for minimum differences,
                    // we can bail as soon as the current span diff is bigger than the previous one
                    if (diff > lastDiff) {
                        break;
                    }
                }

                lastDiff = diff;
            }
        }
        else {
            rv.getWidth();
        }

        return count;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<>(recyclerView);
        // Starts from the suggested span count, so an attach after a detach gives the same count.
        setSpanCount(calculateSpanCount(suggestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
            private RecyclerView recyclerView;

            public ColumnLayoutListener(RecyclerView recyclerView) {
                this.recyclerView = recyclerView;
            }

            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @SuppressWarnings("deprecation")
            @Override
            public final void onGlobalLayout() {
                final RecyclerView recyclerView = this.recyclerView;
                // The listener removes itself first, so it runs once per registration. The
                // deprecated removal method is the only one available before Jelly Bean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(suggestedSpanCount));
            }
        }
}
