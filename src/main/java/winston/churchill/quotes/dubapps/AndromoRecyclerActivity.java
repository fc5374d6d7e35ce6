/*
 * After the base onCreate has set the layout and the toolbar, the list gets a vertical linear
 * layout and a FeedItemAdapter. swapCursor then hands new data to that adapter.
 */
package winston.churchill.quotes.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A toolbar screen whose R.id.recycler lists a Cursor of feed items. A subclass that implements
 * FeedItemAdapter's listeners receives the row taps and shares.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity {
  private FeedItemAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    // A listener is passed only when this screen implements its interface; otherwise null is
    // passed in its place.
    adapter = new FeedItemAdapter(this,
        this instanceof FeedItemAdapter.ItemClickListener ? (FeedItemAdapter.ItemClickListener) this : null,
        this instanceof FeedItemAdapter.ItemShareListener ? (FeedItemAdapter.ItemShareListener) this : null);
    recycler.setAdapter(adapter);
  }

  protected void swapCursor(Cursor cursor) {
    // Valid only after onCreate, because the adapter is created there.
    adapter.swapCursor(cursor);
  }
}
