/*
 * Opens PodcastPreferences with Robolectric and checks its action bar title and up arrow. It then
 * picks Download for DEFAULT_PLAY_MODE in the preference's dialog, leaves through home and reopens
 * the screen to see the choice persist. The main looper is idled after each step so that fragment
 * commits and dialog clicks take effect.
 */
package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	/**
	 * Finds the preference in the fragment hosted at podcast_pref_content; it is used for both the
	 * first and the reopened activity.
	 */
	private static ListPreference playMode(PodcastPreferences activity) {
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
				.findFragmentById(R.id.podcast_pref_content);
		return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
	}

	@Test
	public void choosingDownloadSetsTheDefaultPlayModeAndSurvivesReopening() {
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
		PodcastPreferences activity = controller.get();
		// Runs pending fragment transactions so the fragment can be found.
		shadowOf(Looper.getMainLooper()).idle();

		ActionBar bar = activity.getSupportActionBar();
		assertEquals(activity.getString(R.string.options_menu_preferences), bar.getTitle().toString());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		ListPreference pref = playMode(activity);
		assertEquals("Stream", pref.getSummary().toString());
		// STREAM is the default play mode before any choice is made.
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

		// Tap the preference and pick "Download" in its dialog, as a user does.
		pref.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceDialogFragmentCompat dialogFragment = (PreferenceDialogFragmentCompat) activity
				.getSupportFragmentManager().findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		ListView list = ((AlertDialog) dialogFragment.getDialog()).getListView();
		// Position 1 in the list is the entry that the asserts below show as Download.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
		assertEquals("Download", pref.getSummary().toString());

		// Home finishes the activity; destroying it makes the reopened screen read the stored
		// value rather than reuse this instance.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		PodcastPreferences reopened = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Download", playMode(reopened).getSummary().toString());
		// The stored value is the enum name, and the summary shows the entry's label.
		assertEquals("DOWNLOAD", playMode(reopened).getValue());
	}
}
