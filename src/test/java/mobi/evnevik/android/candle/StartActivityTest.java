/*
 * Robolectric tests for the splash screen. It must start nothing during the first 2.9 s, then by 3
 * s finish and start StartPage. Push extras go along only when the launch counts as a push tap.
 */
package mobi.evnevik.android.candle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The splash screen hands over to the guide after 3 s. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private Intent launch(Intent intent) {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Advancing 2900 ms and then 100 ms more pins the handover delay between 2.9 s and 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadow.peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.isFinishing());
		Intent next = shadow.getNextStartedActivity();
		assertEquals(StartPage.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void pushLaunchForwardsItsExtras() {
		Intent intent = new Intent().putExtra("from", "not_de").putExtra("stat", "1").putExtra("rid_n2", "r7");
		Intent next = launch(intent);
		assertEquals("not_de", next.getStringExtra("from"));
		assertEquals("1", next.getStringExtra("stat"));
		assertEquals("r7", next.getStringExtra("rid_n2"));
	}

	@Test
	public void otherLaunchesForwardNothing() {
		// With "stat" = "-1", neither "from" nor rid_n2 is forwarded.
		Intent next = launch(new Intent().putExtra("from", "not_de").putExtra("stat", "-1").putExtra("rid_n2", "r7"));
		assertFalse(next.hasExtra("from"));
		assertFalse(next.hasExtra("rid_n2"));
	}
}
