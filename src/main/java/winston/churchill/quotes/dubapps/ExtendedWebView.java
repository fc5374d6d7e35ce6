/*
 * A nested-scrolling web view that can report whether horizontal scrolling is still possible in a
 * given direction.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
	public ExtendedWebView(Context context) {
		super(context);
	}

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * For example, with range 1000 and extent 400, remaining is 600. A negative direction returns
	 * true while the offset is above 0; any other direction returns true while the offset is below
	 * 599.
	 */
	public final boolean hasHorizontalScrollRemaining(int direction) {
		int offset = computeHorizontalScrollOffset();
		int range = computeHorizontalScrollRange();
		int extent = computeHorizontalScrollExtent();
		int remaining = range - extent;

		if (remaining == 0) {
			return false;
		}

		if (direction < 0) {
			if (offset > 0) {
				return true;
			}
		} else {
			if (offset < remaining - 1) {
				return true;
			}
		}

		return false;
	}
}
