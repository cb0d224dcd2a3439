/*
 * Drives ActionLauncher.dispatchAction with each open mode and checks, through Robolectric's
 * shadows, which service, download, toast or activity each one starts. Every test first calls
 * AdTesting.freshProcess, so SDK singletons left by an earlier test don't leak in. Started
 * activities are taken in order by getNextStartedActivity, so each assertion reads the intent
 * produced by the launch just before it.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import mobi.evnevik.android.fw.ads.ActionLauncher;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.download2.ReportType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What an ad's open mode does. */
@RunWith(RobolectricTestRunner.class)
public class ActionLauncherTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * All arguments but the mode and report type are fixed here; the toast expected for mode "1",
	 * "Game starts downloading", is the app name followed by the suffix passed here.
	 */
	private void launch(String mode, ReportType type) {
		ActionLauncher.dispatchAction(mode, app, type, "Game", "com.example.game", "a1",
				"http://files.ad-server.example/game", " starts downloading", Language.ENGLISH);
	}

	@Test
	public void openModesDownloadOpenTheUrlOrTheMarket() throws Exception {
		AdTesting.freshProcess();
		// Mode "1" is expected to start HolderService, queue exactly one DownloadManager request
		// and show the download toast.
		launch("1", ReportType.GIFT);
		assertEquals(HolderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("Game starts downloading", ShadowToast.getTextOfLatestToast());

		// Mode "2" is expected to open the ad's URL with a plain view intent.
		launch("2", ReportType.GIFT);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://files.ad-server.example/game", view.getDataString());

		// Mode "3" starts nothing while the market package is missing; once it is installed, the
		// same call is expected to target that package.
		launch("3", ReportType.OPEN);
		assertNull(shadowOf(app).getNextStartedActivity());
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(market);
		launch("3", ReportType.OPEN);
		assertEquals("com.android.vending", shadowOf(app).getNextStartedActivity().getPackage());
	}

	@Test
	public void aMarketLinkThatNoScreenOpensIsDropped() throws Exception {
		AdTesting.freshProcess();
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(market);
		// With checkActivities(true), Robolectric refuses intents that no activity resolves, so
		// the market intent is expected to be dropped rather than started.
		shadowOf(app).checkActivities(true);
		launch("3", ReportType.GIFT);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void socialModesActForUpdatePromptsOnly() throws Exception {
		AdTesting.freshProcess();
		// Modes "4" and "5" start nothing for GIFT and EXIT reports; only CKU reports are expected
		// to open the social apps.
		launch("4", ReportType.GIFT);
		launch("5", ReportType.EXIT);
		assertNull(shadowOf(app).getNextStartedActivity());

		launch("5", ReportType.CKU);
		Intent plus = shadowOf(app).getNextStartedActivity();
		assertEquals("com.google.android.apps.plus", plus.getComponent().getPackageName());
		// The ad's URL is passed to that app as the customAppUri extra.
		assertEquals("http://files.ad-server.example/game", plus.getStringExtra("customAppUri"));
		launch("4", ReportType.CKU);
		Intent weChat = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", weChat.getPackage());
	}
}
