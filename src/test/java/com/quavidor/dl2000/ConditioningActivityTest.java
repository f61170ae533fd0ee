package com.quavidor.dl2000;

import static com.quavidor.dl2000.Harness.sent;
import static com.quavidor.dl2000.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ConditioningActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class, because both tests build the activity, and the activity may
		// contact the server while it sets up.
		StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StandInServer.stop();
	}

	/**
	 * Reads a TextView's current text by id; used to check the hint and repetition labels after
	 * each spoken phrase.
	 */
	private static String text(ConditioningActivity drill, int id) {
		return ((TextView) drill.findViewById(id)).getText().toString();
	}

	/** Waits until the sentence's picture has come from the server. */
	private static void pictureShown(ConditioningActivity drill) {
		final ImageView picture = (ImageView) drill.findViewById(R.id.ImageView01);
		// Keeps waiting while the view holds any other drawable or a BitmapDrawable without a
		// bitmap, until waitFor gives up after about 30 seconds.
		waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);
	}

	/** The recognizer hears these phrases. */
	private static void hear(String... phrases) {
		Bundle results = new Bundle();
		// The phrases form the recognizer's candidate list in the order given, first candidate
		// first.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
		// Feeds the latest recognizer, so the activity must already have created one; idle then
		// runs the activity's result handling on the main looper.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		Harness.idle();
	}

	@Test
	public void withoutAUserItSaysSoAndCloses() {
		// An empty username and password make the activity show a toast and finish during setup.
		Harness.setUser("", "");
		ConditioningActivity drill = Robolectric.buildActivity(ConditioningActivity.class).setup().get();
		assertEquals("Please configure your username and password in the settings.", ShadowToast.getTextOfLatestToast());
		assertTrue(drill.isFinishing());
	}

	@Test
	public void aDrillIsSpokenThroughAndItsCompletionReported() {
		// ShadowMediaPlayer fails to prepare sources it does not know, so both raw sounds are
		// registered with a 100 ms duration and no preparation delay.
		for (int sound : new int[] { R.raw.beep, R.raw.magicshort }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quavidor.dl2000/" + sound),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		}
		// The device is attached first so the drill can send bursts, and startAdmin clears the
		// write record so sent() sees only what the drill writes.
		Harness.startAdmin(StandInDevice.DL2000);
		Harness.setUser("demo", "demo");
		final ConditioningActivity drill = Robolectric.buildActivity(ConditioningActivity.class).setup().get();
		final ListView list = (ListView) drill.findViewById(R.id.listView1);
		// The list is filled from the server's reply, so wait until its single row appears.
		waitFor(() -> list.getCount() == 1);
		@SuppressWarnings("unchecked")
		Map<String, String> row = (Map<String, String>) list.getItemAtPosition(0);
		assertEquals("0/1: Good manners", row.get("text1"));
		assertEquals("Assigned by owner\r\n(Daily)", row.get("text2"));

		// Clicking the only row starts that drill: its picture loads, the hint shows the phrase to
		// say, and the counter reads 1 of 2.
		list.performItemClick(null, 0, 0);
		pictureShown(drill);
		assertEquals("Yes please", text(drill, R.id.textHint));
		assertEquals("Repeat (1/2):", text(drill, R.id.textView2));

		// an error that lasts is not retried at once
		SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// A lasting recognizer error only shows a toast; the latest recognizer is still the same
		// object, so none was created again at once.
		shadowOf(listening).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
		Harness.idle();
		assertEquals("Insufficient permissions", ShadowToast.getTextOfLatestToast());
		assertSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

		// Neither candidate matches the hint, so the activity asks for clearer speech and sends
		// the one-byte payload 0x02 to the device.
		hear("yes peas", "no thanks");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please speak more clearly. Did you mean..."));
		assertTrue(sent(0x02));

		// The matching phrase is the second candidate, so candidates beyond the first are checked;
		// idleFor(1100) advances the looper clock so the delayed next step runs.
		hear("no thanks", "Yes please");
		Harness.idleFor(1100);
		assertEquals("Thank you", text(drill, R.id.textHint));
		pictureShown(drill);
		hear("thank you");
		Harness.idleFor(1100);
		// After the second phrase the drill returns to the first one, with the counter at 2 of 2;
		// the later lower-case "yes please" is still accepted.
		assertEquals("Repeat (2/2):", text(drill, R.id.textView2));
		pictureShown(drill);
		hear("yes please");
		Harness.idleFor(1100);

		// The report is sent asynchronously, so wait until an SMS is recorded; its text must name
		// the drill and end in a verification link with a numeric id.
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("+15550100", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertTrue(sms.getLastSentTextMessageParams().getText().matches(
				"(?s)DL Uplink - Drill Assignment 'Good manners' completed\\. Verification link:.*verify_drill\\.php\\?id=\\d+"));
		assertEquals("Congratulations! Completion of this drill has been reported to the assignor.",
				ShadowToast.getTextOfLatestToast());
		assertTrue(drill.isFinishing());
		// Finishing the drill must not leave the ring stream muted.
		assertFalse(((AudioManager) drill.getSystemService(Context.AUDIO_SERVICE)).isStreamMute(AudioManager.STREAM_RING));
		// The finished drill is no longer current: the next visit lists the drills.
		ConditioningActivity again = Robolectric.buildActivity(ConditioningActivity.class).setup().get();
		assertNotNull(again.findViewById(R.id.listView1));
	}
}
