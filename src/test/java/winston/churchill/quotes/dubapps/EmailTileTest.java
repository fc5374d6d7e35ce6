/*
 * Covers the dashboard's email tile. Tapping it should start a chooser wrapping an ACTION_SENDTO
 * mail intent whose address, subject and body come from the Email27221 string resources. With no
 * mail app to take it, the tap should instead show the no_email_app toast.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailTileTest {
	/**
	 * Dashboard position of the email tile; the first test asserts that activity_000_classes names
	 * Email27221 at this index.
	 */
	private static final int EMAIL_TILE = 7;

	private static void tapEmailTile(Activity dashboard) {
		RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
		// The tile may be below the screen, and its view holder exists only after scrolling and a
		// layout pass.
		recycler.scrollToPosition(EMAIL_TILE);
		SystemHost.idle();
		recycler.findViewHolderForAdapterPosition(EMAIL_TILE).itemView.performClick();
		// Idling after the click lets whatever the tap posts run before the test looks for a
		// started activity or a toast.
		SystemHost.idle();
	}

	@Test
	public void emailTileOffersTheMessageToMailApps() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		assertEquals(Email27221.class.getName(),
				dashboard.getResources().getStringArray(R.array.activity_000_classes)[EMAIL_TILE]);
		tapEmailTile(dashboard);

		Intent chooser = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String address = dashboard.getString(R.string.Email27221_address);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + address, mail.getDataString());
		assertArrayEquals(new String[] { address }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(dashboard.getString(R.string.Email27221_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(dashboard.getString(R.string.Email27221_text), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withNoActivityToTakeItTheToastShows() throws Exception {
		Activity dashboard = SystemHost.startLauncher();
		// With activity checking on, Robolectric throws ActivityNotFoundException for an intent
		// that no installed activity resolves, as here, so the tap has to end in the toast
		// instead.
		shadowOf(SystemHost.app()).checkActivities(true);
		tapEmailTile(dashboard);

		assertNull(shadowOf(dashboard).getNextStartedActivity());
		assertEquals(dashboard.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
	}
}
