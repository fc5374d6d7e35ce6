/*
 * Callback for a tile tap, passing the tapped view and the holder of its tile.
 */
package winston.churchill.quotes.dubapps;

import android.view.View;

/**
 * A tap on a dashboard tile.
 */
public interface OnItemClickListener {
	void onItemClick(View view, ItemViewHolder holder);
}
