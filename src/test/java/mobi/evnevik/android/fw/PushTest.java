/*
 * Robolectric tests that follow a push notification from delivery to the user's response. Each
 * test starts with awaitNotification, which writes the push answer, fires a connectivity broadcast
 * and waits for the push request and the single notification that follows. The tests then fire the
 * notification's content or delete intent and use awaitReport to find the matching report among
 * the recorded server hits. A tap then runs the whole launch chain, StartActivity to StartPage to
 * MainActivity, to check that the push's placement reaches the cku request.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import host.AdServer;

import java.io.File;
import java.time.Duration;

import mobi.evnevik.android.candle.MainActivity;
import mobi.evnevik.android.candle.R;
import mobi.evnevik.android.candle.StartActivity;
import mobi.evnevik.android.candle.StartPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Notifications and started activities are read through this application's shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private Notification awaitNotification() throws Exception {
		File served = AdTesting.freshProcess();
		// The answer is written before the connectivity broadcast, so it is already there when the
		// push request that the broadcast prompts arrives.
		AdTesting.write(served, "pushcku22/home", AdTesting.push());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AdServer.Request request = AdTesting.awaitHit("push request", r -> r.path.equals("/pushcku22/home"));
		assertEquals("en.push-service.example", request.host);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously after the server answers, so the test polls
		// for exactly one rather than checking once.
		AdTesting.waitUntil("the notification", () -> shadowOf(manager).size() == 1);
		return shadowOf(manager).getAllNotifications().get(0);
	}

	/**
	 * Every report goes to the same path and differs only in req_type: in these tests 2 follows
	 * the display and 3 follows a tap or a dismissal, which u_stat then tells apart.
	 */
	private static AdServer.Request awaitReport(String reqType) {
		return AdTesting.awaitHit("not2_ads_stat " + reqType, r -> r.path.equals("/notifycku22/home")
				&& reqType.equals(r.param("req_type")));
	}

	@Test
	public void notificationShowsAndATapOpensTheAppWithItsPlacement() throws Exception {
		Notification notification = awaitNotification();
		assertEquals("Word Park", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new puzzle every day", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The report of the display carries the ad id g2 that the test expects from the push
		// answer.
		assertEquals("g2", awaitReport("2").param("adid"));

		notification.contentIntent.send();
		// Sending the PendingIntent only queues its delivery, so the main looper is idled before
		// the report and the started activity are checked.
		shadowOf(Looper.getMainLooper()).idle();
		AdServer.Request tap = awaitReport("3");
		// A tap gives u_stat 1, while a dismissal in the other test gives -1.
		assertEquals("1", tap.param("u_stat"));
		assertEquals("g2", tap.param("adid"));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

		StartActivity splash = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
		// The splash screen starts its next screen after a delay, so 3 seconds of looper time are
		// run before that intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Each screen is built from the intent its predecessor started, so the extras from the tap
		// are carried down the chain to MainActivity.
		StartPage guide = Robolectric.buildActivity(StartPage.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		guide.findViewById(R.id.start_page_button).performClick();
		Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
		AdServer.Request cku = AdTesting.awaitHit("cku request", r -> r.path.equals("/cku22/home"));
		// Because MainActivity was launched from a push tap, it asks with req_type -2 rather than
		// the 1 of a normal open, and rid_n2 carries the placement rp1.
		assertEquals("-2", cku.param("req_type"));
		assertEquals("rp1", cku.param("rid_n2"));
	}

	@Test
	public void dismissingReportsMinus1() throws Exception {
		Notification notification = awaitNotification();
		notification.deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-1", awaitReport("3").param("u_stat"));
		// A dismissal must report without opening the app.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
