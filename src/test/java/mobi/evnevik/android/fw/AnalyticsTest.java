/*
 * Checks TCUManager's sending through the ad server's request log. Ordinary hits stay queued until
 * something sends them, an exit hit goes at once and the queued not_ads hit follows it, and a send
 * that fails is reported as a fail hit. Also covers Stats.getToday's day boundary, which depends
 * on the stored install time, and AppUtils' action counters kept in default SharedPreferences.
 * Tests that start StartPage let the SDK set itself up before any stats are sent.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import host.AdServer;

import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobi.evnevik.android.candle.StartPage;
import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.analytics.TCUManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Hits wait for a flush, some go at once, and a failed send becomes a "fail" hit. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Map<String, String> hit(String key, String value) {
		Map<String, String> fields = new HashMap<>();
		fields.put(key, value);
		return fields;
	}

	@Test
	public void hitsWaitForAFlushExceptTheUrgentOnes() throws Exception {
		AdTesting.freshProcess();
		Robolectric.buildActivity(StartPage.class).setup();
		// Waiting for the first-launch event makes sure the SDK has finished starting before the
		// hits below are sent.
		AdTesting.awaitHit("first launch", r -> r.path.equals("/enstat20/home/event"));

		TCUManager.getInstance().sendNotAdsStat(hit("code", "1"));
		// One second with nothing to trigger a flush; the not_ads host must still not have been
		// hit.
		SystemClock.sleep(1000);
		assertTrue(AdServer.requests().stream().noneMatch(r -> r.host.equals("en.beta-host.example")));
		TCUManager.getInstance().sendExitStat(hit("req_type", "2"));
		AdTesting.awaitHit("exit_stat", r -> r.host.equals("enexit.gamma-host.example"));
		// After the exit hit, the queued not_ads hit is expected to arrive too, at
		// /ennotify20/inform and carrying its code field.
		AdServer.Request notAds = AdTesting.awaitHit("not_ads_stat", r -> r.host.equals("en.beta-host.example"));
		assertEquals("/ennotify20/inform", notAds.path);
		assertEquals("1", notAds.param("code"));
	}

	@Test
	public void aFailedSendBecomesAFailHit() throws Exception {
		AdTesting.freshProcess();
		Robolectric.buildActivity(StartPage.class).setup();
		// A 9000-character field that is expected to make the send fail; the test then expects a
		// fail hit with rcode "-1" and no request on the in_tcu_col host.
		TCUManager.getInstance().sendInTcuCol(hit("note", "x".repeat(9000)));
		TCUManager.getInstance().dispatch();
		SystemClock.sleep(1000);
		TCUManager.getInstance().dispatch();
		AdServer.Request fail = AdTesting.awaitHit("fail hit", r -> r.path.equals("/enstat20/home/fail"));
		assertEquals("enfail.gamma-host.example", fail.host);
		assertEquals("in_tcu_col", fail.param("esource"));
		assertEquals("-1", fail.param("rcode"));
		assertTrue(AdServer.requests().stream().noneMatch(r -> r.host.equals("eninapp.gamma-host.example")));
	}

	private String todayAfterInstallingAt(long installTime) throws Exception {
		AdTesting.freshProcess();
		// The install time is written as one 8-byte long to appInstallDt in the files dir, before
		// setContext, so the SDK finds it when it starts.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("appInstallDt", 0))) {
			out.writeLong(installTime);
		}
		SdkManager.getInstance().setContext(app);
		return Stats.getToday();
	}

	@Test
	public void theDayTurnsAtTheInstallsTimeOfDay() throws Exception {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(midnight.getTime());
		long day = 24L * 3600 * 1000;
		String yesterday = format.format(new java.util.Date(midnight.getTimeInMillis() - day));
		// For example, an install at 23:59:59.999 yesterday means today's turn comes only at
		// 23:59:59.999 today, so it is still yesterday's date. An install exactly one day before
		// midnight turns at midnight, so today's date applies.
		assertEquals(yesterday, todayAfterInstallingAt(midnight.getTimeInMillis() - 1));
		assertEquals(today, todayAfterInstallingAt(midnight.getTimeInMillis() - day));
	}

	@Test
	public void actionCountersCountAndTheDailyOneRestartsEachDay() throws Exception {
		AdTesting.freshProcess();
		// With false, the counter is read without counting: 1 at first, then true counts up to 2,
		// and false still gives 2. A null context gives 1.
		assertEquals(1, AppUtils.nextAction(app, false));
		assertEquals(2, AppUtils.nextAction(app, true));
		assertEquals(2, AppUtils.nextAction(app, false));
		assertEquals(1, AppUtils.nextAction(null, true));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// A stale date with count 5 makes the next counting call restart, giving 2 rather than 6,
		// and store today's date; later calls count on from there.
		prefs.edit().putString("cku_d", "2000-01-01").putInt("cku_daction", 5).commit();
		assertEquals(2, AppUtils.nextDailyAction(app, true));
		assertEquals(Stats.getToday(), prefs.getString("cku_d", ""));
		assertEquals(3, AppUtils.nextDailyAction(app, true));
		assertEquals(3, AppUtils.nextDailyAction(app, false));
	}
}
