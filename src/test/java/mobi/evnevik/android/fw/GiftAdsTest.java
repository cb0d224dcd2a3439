/*
 * Runs the app's StartPage and MainActivity against a served update answer and an installed data
 * store. It then checks the gift button, the GIFTView it opens, open ads that show themselves, and
 * the gift_stat and open_stat hits each step sends. openApp lets each test choose which ads are
 * ordered and which have image files. The GIFTView is found among the content view's children, and
 * its controls are reached by child index.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import host.AdServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.evnevik.android.candle.MainActivity;
import mobi.evnevik.android.candle.R;
import mobi.evnevik.android.candle.StartPage;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.cku.CkuManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Gift and open ads, and CkuManager's choice of them. */
@RunWith(RobolectricTestRunner.class)
public class GiftAdsTest {

	/**
	 * The update answer is served before StartPage runs, and the store of four ads (g2 with
	 * openmode "1", the others "2") is installed before MainActivity opens. withImages names the
	 * ads whose image and icon files exist.
	 */
	private static MainActivity openApp(String[] gift, String[] open, String... withImages) throws Exception {
		File served = AdTesting.freshProcess();
		AdTesting.write(served, "cku22/home", AdTesting.cku("0", gift, open, null));
		Robolectric.buildActivity(StartPage.class).setup();
		AdTesting.installStore(RuntimeEnvironment.getApplication(), AdTesting.store(
				AdTesting.item("g1", "com.example.g1", "2"), AdTesting.item("g2", "com.example.g2", "1"),
				AdTesting.item("g3", "com.example.g3", "2"), AdTesting.item("g4", "com.example.g4", "2")), withImages);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Returns null when no GIFTView is attached, which tests use to see that closing removed it.
	 */
	private static GIFTView shownGiftView(MainActivity main) {
		ViewGroup content = main.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof GIFTView) {
				return (GIFTView) content.getChildAt(i);
			}
		}
		return null;
	}

	private static AdServer.Request awaitGiftStat(String reqType) {
		// Gift stats are told apart by req_type: the tests expect 1 once the button shows, 2 on
		// opening, 3 on closing and 4 on a tap.
		return AdTesting.awaitHit("gift_stat " + reqType, r -> r.host.equals("engg.gamma-host.example")
				&& reqType.equals(r.param("req_type")));
	}

	/** The GIFTView's children in the order it adds them: pages, left arrow, right arrow, close. */
	private static View child(GIFTView view, int index) {
		return view.getChildAt(index);
	}

	@Test
	public void giftButtonOpensTheGiftViewWithPagesArrowsAndClose() throws Exception {
		MainActivity main = openApp(new String[] {"g1", "g2"}, null, "g1", "g2");
		View giftButton = main.findViewById(R.id.gift_button);
		AdTesting.waitUntil("the gift button", () -> giftButton.getVisibility() == View.VISIBLE);
		awaitGiftStat("1");

		giftButton.performClick();
		GIFTView gifts = shownGiftView(main);
		assertTrue(gifts.isVisible());
		// Idling lets the view build its pages before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pages = (ViewGroup) child(gifts, 0);
		assertEquals(2, pages.getChildCount());
		View left = child(gifts, 1);
		View right = child(gifts, 2);
		// On the first of two pages only the right arrow shows; one right click reaches the last
		// page and swaps them.
		assertEquals(View.GONE, left.getVisibility());
		assertEquals(View.VISIBLE, right.getVisibility());
		awaitGiftStat("2");

		right.performClick();
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		left.performClick();
		assertEquals(View.GONE, left.getVisibility());

		child(gifts, 3).performClick();
		assertFalse(gifts.isVisible());
		assertEquals(null, shownGiftView(main));
		AdServer.Request selected = awaitGiftStat("3");
		// The view opens on g1, the right arrow shows g2, and the left arrow shows g1 again,
		// giving "g1,g2,g1" and a count of 3: every page shown is listed, repeats included.
		assertEquals("g1,g2,g1", selected.param("adids"));
		assertEquals("3", selected.param("adids_num"));

		giftButton.performClick();
		assertTrue(gifts.isVisible());
		// While the view is open, onKeyDown consumes the back key and hides the view.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(gifts.isVisible());
	}

	@Test
	public void tapOnAGiftRunsItsAction() throws Exception {
		MainActivity main = openApp(new String[] {"g1", "g2"}, null, "g1", "g2");
		View giftButton = main.findViewById(R.id.gift_button);
		AdTesting.waitUntil("the gift button", () -> giftButton.getVisibility() == View.VISIBLE);
		giftButton.performClick();
		GIFTView gifts = shownGiftView(main);
		((ViewGroup) child(gifts, 0)).getChildAt(1).performClick();
		assertFalse(gifts.isVisible());
		assertEquals("App g2 start downloading...\nRemind you when it complete.", ShadowToast.getTextOfLatestToast());
		assertEquals("g2", awaitGiftStat("4").param("adid"));
	}

	@Test
	public void openAdsShowThemselvesAndATapRunsTheAction() throws Exception {
		MainActivity main = openApp(null, new String[] {"g3"}, "g3");
		AdTesting.waitUntil("the open-ad view", () -> shownGiftView(main) != null);
		GIFTView open = shownGiftView(main);
		assertTrue(open.isVisible());
		// With only open ads ordered, the gift button stays hidden.
		assertEquals(View.GONE, main.findViewById(R.id.gift_button).getVisibility());
		((ViewGroup) child(open, 0)).getChildAt(0).performClick();
		// g3's openmode "2" opens its URL from the activity.
		assertEquals("http://files.ad-server.example/g3", shadowOf(main).getNextStartedActivity().getDataString());
		AdServer.Request tap = AdTesting.awaitHit("open_stat 4", r -> r.host.equals("enopen.gamma-host.example")
				&& "4".equals(r.param("req_type")));
		assertEquals("g3", tap.param("adid"));
	}

	@Test
	public void adsAreChosenInOrderSkippingInstalledAppsAndMissingImages() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.g2";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		// The order is g4, gx, g2, g3, g1. gx is not in the store, g2's package is installed and
		// g3 has no images, which leaves g4 then g1 in their given order.
		openApp(new String[] {"g4", "gx", "g2", "g3", "g1"}, null, "g1", "g2", "g4");
		AdTesting.waitUntil("the gift list", () -> CkuManager.getInstance().getGiftList() != null);
		List<String> ids = new ArrayList<>();
		for (Object item : CkuManager.getInstance().getGiftList()) {
			ids.add(((AdItem) item).getAdId());
		}
		assertEquals(List.of("g4", "g1"), ids);
		// getAdStatus is expected to report the store's version, v7, as AdTesting.store sets it.
		assertEquals("v7", CkuManager.getInstance().getAdStatus());
	}
}
