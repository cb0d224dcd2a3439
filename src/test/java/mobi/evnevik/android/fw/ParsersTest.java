/*
 * Checks the JSON parsers for the ad answers and the data store that AppUtils.loadDataStore reads
 * back. Most failing cases go through fails, which compares the exception's message, so the
 * wording of each parser's errors is part of what is tested. Where a parser lets a bare
 * JSONException through, the case is caught directly instead.
 */
package mobi.evnevik.android.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.concurrent.Callable;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Language;
import mobi.evnevik.android.fw.ads.json.AdItem;
import mobi.evnevik.android.fw.ads.json.AdList;
import mobi.evnevik.android.fw.ads.json.AdPolicy;
import mobi.evnevik.android.fw.ads.json.ConfigResponse;
import mobi.evnevik.android.fw.ads.json.StatusResponse;
import mobi.evnevik.android.fw.cku.CkuData;
import mobi.evnevik.android.fw.not.NotResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The answers' parsers and the data store's file format. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * fail("parsed") throws an AssertionError, which is an Error and not an Exception, so it
	 * escapes the catch and a parse that succeeds fails the test.
	 */
	private static void fails(String message, Callable<?> parse) {
		try {
			parse.call();
			fail("parsed");
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void adItemWantsEveryAttributeFilled() throws Exception {
		JSONObject item = new JSONObject(AdTesting.item("a1", "com.example.a1", "1"));
		assertEquals("com.example.a1", AdItem.parse(item).getPkg());
		// Both slogan and url are emptied, but the message names only slogan, so slogan is
		// expected to be checked first.
		item.put("slogan", "").put("url", "");
		fails("attr slogan empty", () -> AdItem.parse(item));
		item.remove("pkg");
		try {
			AdItem.parse(item);
			fail("parsed");
		} catch (JSONException expected) {
			// a missing key throws before any emptiness check
		}
	}

	@Test
	public void adListCountsItsAds() throws Exception {
		String one = AdTesting.item("a1", "com.example.a1", "1");
		assertEquals(1, AdList.parse(new JSONObject("{\"version\":\"v1\",\"num\":1,\"list\":[" + one + "]}")).getList().size());
		// num says 2 while the list holds one ad.
		fails("attr num != list.size", () -> AdList.parse(new JSONObject("{\"version\":\"v1\",\"num\":2,\"list\":[" + one + "]}")));
		fails("attr version empty", () -> AdList.parse(new JSONObject("{\"version\":\"\",\"num\":0,\"list\":[]}")));
	}

	@Test
	public void policyAndUpdateAnswerNameTheirMissingParts() {
		String order = "{\"sh\":\"1\",\"order\":[]}";
		fails("Attr open not exist!", () -> AdPolicy.parse(new JSONObject("{\"gift\":" + order + ",\"exit\":" + order + "}")));
		// A gift order without its order array; the message wraps the JSON error text inside "Attr
		// gift error(...)".
		fails("Attr gift error(No value for order)", () -> AdPolicy.parse(
				new JSONObject("{\"gift\":{\"sh\":\"1\"},\"open\":" + order + ",\"exit\":" + order + "}")));
		String cku = AdTesting.cku("1", null, null, null);
		fails("Whole structure format error!", () -> CkuData.parse("not json"));
		// Cuts the answer just before d_ctrl and closes the object again, so only d_ctrl is
		// missing.
		fails("Attr d_ctrl not exist!", () -> CkuData.parse(cku.substring(0, cku.indexOf(",\"d_ctrl\"")) + "}"));
		// The regex swaps the data object, which holds no nested braces, for "none":1.
		fails("Attr cku error(Attr data not exist!)", () -> CkuData.parse(
				cku.replaceFirst("\"data\":\\{[^}]*\\}", "\"none\":1")));
	}

	@Test
	public void stat0NeedsNoData() throws Exception {
		// stat "0" parses with null data in both classes, while ConfigResponse with stat "2"
		// requires data.
		assertNull(ConfigResponse.parse(new JSONObject("{\"stat\":\"0\"}")).getData());
		assertNull(StatusResponse.parse(new JSONObject("{\"stat\":\"0\"}")).getData());
		fails("Attr data not exist!", () -> ConfigResponse.parse(new JSONObject("{\"stat\":\"2\"}")));
		try {
			StatusResponse.parse(new JSONObject("{\"stat\":\"1\"}"));
			fail("parsed");
		} catch (JSONException expected) {
			// StatusResponse does not rewrap
		}
	}

	@Test
	public void dataStoreIsReadBackInItsFormat() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdTesting.installStore(app, AdTesting.store(AdTesting.item("a1", "com.example.a1", "1")));
		NotResponse store = AppUtils.loadDataStore(app, true, Language.ENGLISH);
		assertEquals("v7", store.getUDetail().getVersion());
		assertEquals("a1", ((AdItem) store.getUDetail().getList().get(0)).getAdId());
		// The store was written only in the English form, so asking for CHINESE is expected to
		// give null.
		assertNull(AppUtils.loadDataStore(app, true, Language.CHINESE));
		// Content that is not in the stored format, written unencoded, is expected to load as null
		// rather than throw.
		AdTesting.write(app.getFilesDir(), "datastore_e.dbt", "{\"base\":{}}");
		assertNull(AppUtils.loadDataStore(app, true, Language.ENGLISH));
	}
}
