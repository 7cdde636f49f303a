/*
 * Checks with Robolectric which notifications NotificationFrameBuilder keeps or drops by source
 * and by the user's toggles, how it lays out the frame bytes, how its frame counter wraps and
 * which app type it gives each source. Each test starts from the preference XML's defaults, then
 * edits that store after the builder exists, so the expected answers show the builder reading the
 * settings at every call.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationFrameBuilderTest {
	Context app;
	SharedPreferences settings;
	NotificationFrameBuilder builder;

	@Before
	public void create() {
		app = RuntimeEnvironment.getApplication();
		// The frames expected before any edit rely on these defaults leaving the call, Twitter and
		// others toggles on.
		PreferenceManager.setDefaultValues(app, com.rallarex.kairoswatches.R.xml.preferences, false);
		settings = PreferenceManager.getDefaultSharedPreferences(app);
		builder = new NotificationFrameBuilder(app);
	}

	private byte[] frame(String source) throws Exception {
		// A null frame means the source was filtered out.
		return builder.buildNotificationFrame(source, "hi", 0);
	}

	@Test
	public void callsNeedBothToggles() throws Exception {
		assertNotNull(frame("PICK_UP"));
		// Turning off the pickup toggle drops PICK_UP but not HANG_UP, which goes only once the
		// new call toggle is off as well.
		settings.edit().putBoolean("call_pickup_notification_key", false).commit();
		assertNull(frame("PICK_UP"));
		assertNotNull(frame("HANG_UP"));
		settings.edit().putBoolean("new_call_notification_key", false).commit();
		assertNull(frame("HANG_UP"));
		assertNull(frame("NEW_CALL"));
	}

	@Test
	public void sourcesFollowTheirOwnToggleAndOthersExcludeSome() throws Exception {
		assertNotNull(frame("com.example.chat"));
		assertNull(frame("com.android.dialer"));
		assertNull(frame("com.android.providers.downloads"));
		settings.edit().putBoolean("twitter_notification_key", false).commit();
		assertNull(frame("com.twitter.android"));
		// With others off, unknown packages and Skype are dropped, yet the app's own package and
		// Gmail still give frames.
		settings.edit().putBoolean("others_notification_key", false).commit();
		assertNull(frame("com.example.chat"));
		assertNull(frame("com.skype.raider"));
		assertNotNull(frame(app.getPackageName()));
		assertNotNull(frame("com.google.android.gm"));
	}

	@Test
	public void frameHasHeaderLengthChecksumAndCutText() throws Exception {
		byte[] frame = builder.buildNotificationFrame("com.android.mms", "Message from Mom", 0);
		// Layout as asserted: byte 1 is 1 here, byte 2 the whole frame length, byte 3 is 2, and
		// the rest is the UTF-8 text, of which only "Mom" is kept from this message.
		assertEquals(1, frame[1]);
		assertEquals(frame.length, frame[2]);
		assertEquals(2, frame[3]);
		assertEquals("Mom", new String(frame, 4, frame.length - 4, "UTF-8"));
		byte sum = 0;
		for (int i = 1; i < frame.length; i++)
			sum ^= frame[i];
		// Byte 0 must equal the XOR of every other byte.
		assertEquals(sum, frame[0]);
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 150; i++)
			longText.append('x');
		// The 150 characters are cut to 99, which with the four header bytes gives 103.
		assertEquals(4 + 99, builder.buildNotificationFrame("com.google.android.gm", longText.toString(), 0).length);
	}

	@Test
	public void frameUidWrapsFrom126To1() {
		settings.edit().putInt("FRAME_UID", 126).commit();
		// 126 XOR 4 XOR 0x66 is 28, the checksum byte; after this frame the counter stands at 1,
		// so 127 and 0 are never used.
		assertArrayEquals(new byte[] { 126 ^ 4 ^ 0x66, 126, 4, 0x66 }, builder.buildStatusFrame());
		assertEquals(1, builder.getFrameUid());
	}

	@Test
	public void appTypes() {
		assertEquals(1, builder.getAppType("com.android.mms"));
		assertEquals(2, builder.getAppType("com.android.phone"));
		assertEquals(4, builder.getAppType("com.android.server.telecom"));
		assertEquals(0, builder.getAppType("com.whatsapp"));
		assertEquals(6, builder.getAppType("NEW_CALL"));
		assertEquals(26, builder.getAppType("com.changba"));
		assertEquals(4, builder.getAppType("com.example.chat"));
	}
}
