/*
 * Checks the launcher dashboard in three ways. Its list must show the titles from
 * activity_000_titles, and a tap on each tile must start the class named at the same index of
 * activity_000_classes. A tap made before the list's next layout must start nothing, and a tablet
 * grid must keep its span count across a detach and reattach.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@Test
	public void launcherListsTilesAndTapOpensTheNamedScreen() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		assertEquals(Dashboard_000.class, dashboard.getClass());

		String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
		String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// The dashboard has eight tiles. EmailTileTest shows that the last one, index 7, starts a
		// chooser rather than a named class, which is why the loop stops one short of
		// classes.length.
		assertEquals(8, recycler.getAdapter().getItemCount());

		for (int i = 0; i < classes.length - 1; i++) {
			RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
			// Tiles below the screen have no view holder until the list scrolls to them and a
			// layout pass runs.
			if (holder == null) {
				recycler.scrollToPosition(i);
				SystemHost.idle();
				holder = recycler.findViewHolderForAdapterPosition(i);
			}
			assertEquals(titles[i], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
			holder.itemView.performClick();
			// getNextStartedActivity also removes the intent it returns, so each iteration sees
			// only the activity its own tap started.
			Intent started = shadowOf(dashboard).getNextStartedActivity();
			assertEquals(classes[i], started.getComponent().getClassName());
		}
	}

	@Test
	public void tapWhileTheListWaitsForLayoutOpensNothing() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// Position 0 is on screen right after launch, so its holder exists without scrolling.
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
		// Until the next layout pass the tile has no adapter position.
		recycler.getAdapter().notifyDataSetChanged();
		holder.itemView.performClick();
		assertNull(shadowOf(dashboard).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw800dp-w800dp-h1280dp")
	public void tabletGridKeepsItsColumnsWhenAttachedAgain() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		GridLayoutManager grid = (GridLayoutManager) recycler.getLayoutManager();
		// The span count as first laid out, compared again after the list is taken out of its
		// parent and put back at the same index.
		int columns = grid.getSpanCount();
		ViewGroup parent = (ViewGroup) recycler.getParent();
		int index = parent.indexOfChild(recycler);
		parent.removeView(recycler);
		parent.addView(recycler, index);
		SystemHost.idle();
		assertEquals(columns, grid.getSpanCount());
	}
}
