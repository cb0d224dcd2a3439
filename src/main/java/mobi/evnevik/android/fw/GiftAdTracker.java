/*
 * Tracks gift ad selections as indexes into the view's gifts list and reports them through
 * GIFTView.reportStat. requestAds clears earlier selections and sends the req_type 2 report.
 * selectAd records indexes, and reportSelected turns them into one req_type 3 report.
 */
package mobi.evnevik.android.fw;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.ads.json.AdItem;

final class GiftAdTracker {
	final GIFTView view;
	private List selectedIds;

	GiftAdTracker(GIFTView view) {
		this.view = view;
		this.selectedIds = new ArrayList();
	}

	final void requestAds() {
		selectedIds.clear();
		Map params = view.buildRequestParams();
		params.put("req_type", "2");
		GIFTView.reportStat(view.giftType, params);
	}

	final void selectAd(int id) {
		selectedIds.add(id);
	}

	final void reportSelected() {
		StringBuffer sb = new StringBuffer();

		int count = 0;
		AdItem ad;

		Iterator iterator = selectedIds.iterator();
		while (iterator.hasNext()) {
			// Duplicates are kept, so an index selected twice lists its id twice; null items and
			// empty ids are skipped and not counted.
			ad = (AdItem) view.gifts.get(((Integer) iterator.next()).intValue());
			if (ad != null && !TextUtils.isEmpty(ad.getAdId())) {
				sb.append(ad.getAdId());
				sb.append(',');
				count++;
			}
		}

		// The length check lets an empty selection report adids "" and adids_num 0.
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}

		Map params = view.buildRequestParams();
		params.put("req_type", "3");
		params.put("adids", sb.toString());
		params.put("adids_num", String.valueOf(count));
		GIFTView.reportStat(view.giftType, params);
	}
}
