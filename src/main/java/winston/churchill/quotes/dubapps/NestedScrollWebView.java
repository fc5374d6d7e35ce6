/*
 * A WebView subclass that adds no behaviour; its two-argument constructor allows inflation from
 * layout XML.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView {
	public NestedScrollWebView(Context context) {
		super(context);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
