/*
 * Shows a feed's items from a cursor handed in by the caller. Each bind moves the cursor to the
 * row being bound and reads title, pubdate and summary by column name. A click on a row or on its
 * share view moves the same cursor to the tapped position before passing it on. Because binding
 * and both click paths share one cursor position, that position means something only right after
 * one of these moves.
 */
package winston.churchill.quotes.dubapps;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of one feed's items, from a Cursor over FeedContract.ItemsTable. The cursor belongs to
 * the loader that delivered it, so it is never closed here.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

  public interface ItemClickListener {
    /** The cursor has been moved to position. */
    void onItemClick(Cursor cursor, int position);
  }

  public interface ItemShareListener {
    /** The cursor has been moved to position. */
    void onItemShare(Cursor cursor, int position);
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ItemShareListener shareListener;
  private Cursor cursor;

  public FeedItemAdapter(Context context, ItemClickListener clickListener,
      ItemShareListener shareListener) {
    this.context = context;
    this.clickListener = clickListener;
    this.shareListener = shareListener;
  }

  /**
   * A new cursor redraws all rows. A null cursor empties the list.
   */
  public void swapCursor(Cursor cursor) {
    this.cursor = cursor;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return cursor == null ? 0 : cursor.getCount();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context).inflate(R.layout.rss_item_row, parent, false);
    final ViewHolder holder = new ViewHolder(view);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time, not when the holder is created, because the holder
        // is reused for other rows.
        int position = holder.getAdapterPosition();
        if (clickListener != null && cursor != null) {
          cursor.moveToPosition(position);
          clickListener.onItemClick(cursor, position);
        }
      }
    });
    holder.share.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int position = holder.getAdapterPosition();
        if (shareListener != null && cursor != null) {
          cursor.moveToPosition(position);
          shareListener.onItemShare(cursor, position);
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    cursor.moveToPosition(position);
    holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
    Date date = DateParser.parse(pubdate);
    // A pubdate that parses is shown as relative time such as "3 hours ago". One that does not
    // parse is shown as stored.
    holder.date.setText(date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()) : pubdate);
    String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
    // A null or empty summary falls back to the description column.
    if (summary == null || summary.equals("")) {
      summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }
    // HTML is reduced to plain text and trimmed. When there is neither a summary nor a
    // description, the row shows an empty string.
    holder.summary.setText(summary == null ? "" : Html.fromHtml(summary).toString().trim());
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView date;
    final TextView summary;
    final View share;

    ViewHolder(View itemView) {
      super(itemView);
      title = (TextView) itemView.findViewById(R.id.rss_item_title);
      date = (TextView) itemView.findViewById(R.id.rss_item_date);
      summary = (TextView) itemView.findViewById(R.id.rss_item_summary);
      share = itemView.findViewById(R.id.rss_item_share);
    }
  }
}
