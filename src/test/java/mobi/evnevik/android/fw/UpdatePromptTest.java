/*
 * Tests of the update prompt that MainActivity shows from the cku answer. The answer's stat value,
 * the first argument of AdTesting.cku, decides what happens: 0 shows an up-to-date toast and no
 * dialog, and 1, 2 and 3 show the prompt, with 3 also finishing the screen after the choice.
 * openApp writes that answer, starts StartPage so the SDK is running and then opens MainActivity
 * with the given intent. awaitStat then finds the stat report of each step by its req_type.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import host.AdServer;

import java.io.File;

import mobi.evnevik.android.candle.MainActivity;
import mobi.evnevik.android.candle.StartPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The update prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

	private static MainActivity openApp(String cku, Intent intent) throws Exception {
		File served = AdTesting.freshProcess();
		// The answer is written before any activity starts, because MainActivity asks for it as it
		// opens.
		AdTesting.write(served, "cku22/home", cku);
		Robolectric.buildActivity(StartPage.class).setup();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static AlertDialog awaitPrompt() {
		// getLatestAlertDialog stays null until a dialog has been made, so it is checked before
		// isShowing is called.
		AdTesting.waitUntil("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AdServer.Request awaitStat(String reqType) {
		// Stat reports are told apart by host and req_type, not by path.
		return AdTesting.awaitHit("cku_stat " + reqType, r -> r.host.equals("en.alpha-host.example")
				&& reqType.equals(r.param("req_type")));
	}

	@Test
	public void promptShowsTheAnswerAndUpdateRunsItsAction() throws Exception {
		MainActivity main = openApp(AdTesting.cku("1", null, null, null), new Intent());
		AdServer.Request request = AdTesting.awaitHit("cku request", r -> r.path.equals("/cku22/home")
				&& r.host.equals("en.update.example"));
		// A normal open asks with req_type 1, while a launch from a push tap asks with -2, as the
		// last test shows.
		assertEquals("1", request.param("req_type"));
		AlertDialog prompt = awaitPrompt();
		assertEquals("New version", shadowOf(prompt).getTitle().toString());
		assertEquals("Get it now", shadowOf(prompt).getMessage().toString());
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The stat report with req_type 2 follows the display of the prompt, and 3 follows the
		// choice, with u_stat 1 for update, -1 for the negative button and -2 for a cancel.
		awaitStat("2");

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The positive button starts an activity whose data is the update address that the test
		// expects from the answer.
		assertEquals("http://files.ad-server.example/up", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("1", awaitStat("3").param("u_stat"));
		// With stat 1 the screen stays open, unlike stat 3 in the next test.
		assertFalse(main.isFinishing());
	}

	@Test
	public void stat3ClosesTheScreenAfterTheChoice() throws Exception {
		MainActivity main = openApp(AdTesting.cku("3", null, null, null), new Intent());
		awaitPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("-1", awaitStat("3").param("u_stat"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void cancellingReportsMinus2() throws Exception {
		MainActivity main = openApp(AdTesting.cku("2", null, null, null), new Intent());
		// Cancelling the dialog, as Back would, counts as neither button and gets its own u_stat.
		awaitPrompt().cancel();
		assertEquals("-2", awaitStat("3").param("u_stat"));
		assertFalse(main.isFinishing());
	}

	@Test
	public void stat0SaysUpToDate() throws Exception {
		openApp(AdTesting.cku("0", null, null, null), new Intent());
		AdTesting.waitUntil("the toast", () -> "Current version is up to date.".equals(ShadowToast.getTextOfLatestToast()));
		// Stat 0 only shows a toast, so no alert dialog is ever created.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void launchFromAPushTapAsksForItsPlacement() throws Exception {
		// These are the extras of a launch from a push tap; the cku request then takes req_type -2
		// and passes rid_n2, here rp4, on.
		Intent push = new Intent().putExtra("from", "not_de").putExtra("stat", "1").putExtra("rid_n2", "rp4");
		openApp(AdTesting.cku("0", null, null, null), push);
		AdServer.Request request = AdTesting.awaitHit("cku request", r -> r.path.equals("/cku22/home"));
		assertEquals("-2", request.param("req_type"));
		assertEquals("rp4", request.param("rid_n2"));
	}
}
