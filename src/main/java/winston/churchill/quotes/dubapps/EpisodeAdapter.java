/*
 * Lists a Playlist as rows inflated from a layout the caller chooses. Each row shows the title,
 * the description and, when an AudioCacheApi is attached, the item's cache status label. The
 * playlist and the cache can be swapped at any time, and each setter redraws every row. The row at
 * the playlist's current index is marked activated. Taps and long presses pass the adapter
 * position to the optional listeners, which then read the item through getItem.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track or episode rows of a list screen. A tap calls ItemClickListener, a long press builds
 * the row's context menu through ItemMenuListener; the activity then gets the chosen items.
 */
class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int index);
    }

    interface ItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheApi cache;

    EpisodeAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                   Playlist playlist) {
        // With this constructor there is no cache, so status text stays blank, and rows use
        // audio_list_row.
        this(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }

    EpisodeAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                   Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * null detaches the cache; the rows then show no status.
     */
    void setAudioCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        // Returns null while no playlist is set. Otherwise the position goes straight to
        // Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Each view may be null because the caller's row layout need not contain every id. Missing
        // views are skipped.
        if (holder.titleText != null) {
            // A null or empty title falls back to the item's uri.
            holder.titleText.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        if (holder.descriptionText != null) {
            holder.descriptionText.setText(item.description != null ? item.description : "");
        }
        if (holder.statusText != null) {
            // The status is read only at bind time, so a cache change shows up only after the row
            // is bound again, as both setters do for all rows.
            holder.statusText.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
        }
        // Activation marks the current track, so the row layout can style it through its activated
        // state.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleText;
        final TextView descriptionText;
        final TextView statusText;

        ViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is
                // changing. The listener receives it unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The position is read when the menu opens, so it matches the row that was
                // long-pressed even after the holder has been reused.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
