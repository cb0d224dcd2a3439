/*
 * Tests of the SDK startup that opening StartPage triggers. They check that it stores the client
 * id and install time, installs CrashReporter as the JVM-wide uncaught exception handler and sends
 * the first-launch app and event hits. They also check that a second launch reuses the stored
 * values and sends no app hit, and that a crash is reported and then passed to the handler that
 * was installed before it. Because the handler is global, it is saved when the test is constructed
 * and restored after each test.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import host.AdServer;

import mobi.evnevik.android.candle.StartPage;
import mobi.evnevik.android.fw.ads.CrashReporter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide starts the SDK, and a crash is reported. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
	/**
	 * The handler is captured at construction, before any test replaces it, because the handler is
	 * JVM-wide and would otherwise carry into later tests in the same JVM.
	 */
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	@Test
	public void guideStartsTheSdk() throws Exception {
		AdTesting.freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(StartPage.class).setup();
		// Both values are kept as files in the app's private files directory, which is how a later
		// launch can find them again.
		assertTrue(app.getFileStreamPath("tcClientId").exists());
		assertTrue(app.getFileStreamPath("appInstallDt").exists());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
		String clientId = SdkManager.getInstance().getClientId();
		AdServer.Request first = AdTesting.awaitHit("app hit", r -> r.path.equals("/enstat20/home/app"));
		assertEquals("enevent.gamma-host.example", first.host);
		// The same client id is sent twice, under two parameter names.
		assertEquals(clientId, first.param("clientid"));
		assertEquals(clientId, first.param("c_id"));
		AdTesting.awaitHit("event hit", r -> r.path.equals("/enstat20/home/event"));
	}

	@Test
	public void laterLaunchesKeepTheIdAndSendNoFirstLaunchHit() throws Exception {
		AdTesting.freshProcess();
		Robolectric.buildActivity(StartPage.class).setup();
		String clientId = SdkManager.getInstance().getClientId();
		long installed = SdkManager.getInstance().getInstallTime();
		AdTesting.awaitHit("app hit", r -> r.path.equals("/enstat20/home/app"));

		// The second launch must reuse the stored id and install time rather than create new ones.
		AdTesting.freshProcess();
		Robolectric.buildActivity(StartPage.class).setup();
		assertEquals(clientId, SdkManager.getInstance().getClientId());
		assertEquals(installed, SdkManager.getInstance().getInstallTime());
		// Flushing and then waiting for any hit shows that the queued hits have gone out, so the
		// absence of an app hit afterwards is meaningful rather than a race.
		SdkManager.getInstance().flush();
		AdTesting.awaitHit("a flush", r -> true);
		assertTrue(AdServer.requests().stream().noneMatch(r -> r.path.equals("/enstat20/home/app")));
	}

	@Test
	public void crashIsReportedThenPassedOn() throws Exception {
		AdTesting.freshProcess();
		// The test uses an array because a lambda can only assign through an effectively final
		// reference.
		Throwable[] passedOn = new Throwable[1];
		// This handler is installed before StartPage starts the SDK, so CrashReporter finds it and
		// must forward to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0] = throwable);
		Robolectric.buildActivity(StartPage.class).setup();
		RuntimeException crash = new IllegalStateException("candle crashed");
		// The reporter is called directly rather than by throwing, so the test thread survives to
		// check the results.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, passedOn[0]);
		AdServer.Request fc = AdTesting.awaitHit("fc hit", r -> r.path.equals("/enstat20/home/fc"));
		assertEquals("enfc.gamma-host.example", fc.host);
		assertTrue(fc.param("errmsg").contains("IllegalStateException: candle crashed"));
	}
}
