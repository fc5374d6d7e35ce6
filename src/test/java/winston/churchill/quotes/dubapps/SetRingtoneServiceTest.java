package winston.churchill.quotes.dubapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

/** SetRingtoneService as the audio player's ringtone menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Extra and broadcast names are this prefix plus a suffix.
	 */
	private static final String PREFIX = "winston.churchill.quotes.dubapps.SetRingtoneService.";
	private static final String FOLDER = "Audioplayer_1609704979_e80117d8d0/playlist_7";

	private Broadcasts broadcasts;

	@Before
	public void setUp() throws Exception {
		// startLauncher first clears what an earlier test left in this JVM; the listener is
		// registered before any service start.
		SystemHost.startLauncher();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcasts = Broadcasts.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
	}

	/**
	 * Queues a start carrying the item, FOLDER and TYPE_RINGTONE, the same extras the player's
	 * menu puts in its intent.
	 */
	private void setRingtone(AudioItem item) {
		Intent intent = new Intent(SystemHost.app(), SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		SystemHost.app().startService(intent);
	}

	@Test
	public void anAssetTrackBecomesTheDefaultRingtone() throws Exception {
		setRingtone(new AudioItem("speech-2.wav", "Their finest hour", null, AudioItem.TrackType.ASSET));
		broadcasts.await(PREFIX + "RINGTONE_SET");
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(SystemHost.app(), RingtoneManager.TYPE_RINGTONE);
		assertTrue(String.valueOf(ringtone), ringtone.toString().startsWith("content://media/"));
		try (InputStream copy = SystemHost.app().getContentResolver().openInputStream(ringtone)) {
			assertEquals(12044, copy.readAllBytes().length);
		}
	}

	@Test
	public void aLiveStreamGivesError() throws Exception {
		setRingtone(new AudioItem(MediaHost.url("live/stream"), "Churchill radio", null, AudioItem.TrackType.STREAM));
		broadcasts.await(PREFIX + "ERROR");
	}
}
