/*
 * Builds one analytics map from the ad ids, elapsed seconds, ad id and language, then sends it
 * through TCUManager according to the report type. A progress of 100 is sent as its own req_type.
 * Other values, such as -1, 0 and 1 from DownloadNotification, go into d_complete.
 */
package mobi.evnevik.android.fw.download2;

import java.util.HashMap;

import mobi.evnevik.android.fw.analytics.TCUManager;
import mobi.evnevik.android.fw.ads.AdIds;
import mobi.evnevik.android.fw.ads.Language;

public final class DownloadReporter {

	private DownloadReporter() {
	}

	public static void report(ReportType type, String adId, int progress,
			long elapsed, Language language, AdIds adIds) {
		String lang = "en";
		// Any language other than CHINESE, including null, reports "en".
		if (language == Language.CHINESE) {
			lang = "cn";
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("rid_c", adIds.firstId);
		info.put("rid_n", adIds.secondId);
		info.put("reqdt_c", adIds.firstKey);
		info.put("reqdt_n", adIds.secondKey);
		info.put("t", String.valueOf(elapsed));
		info.put("adid", adId);
		info.put("_l", lang);
		// For example, CKU with progress 1 sends req_type 4 and d_complete "1". OPEN with 100
		// sends req_type 6 and no d_complete. TEST builds the map but sends nothing.
		if (type == ReportType.CKU) {
			if (progress != 100) {
				info.put("req_type", "4");
				info.put("d_complete", String.valueOf(progress));
			} else {
				info.put("req_type", "5");
			}
			TCUManager.getInstance().sendCkuStat(info);
		} else if (type == ReportType.GIFT || type == ReportType.OPEN
				|| type == ReportType.EXIT) {
			if (progress != 100) {
				info.put("req_type", "5");
				info.put("d_complete", String.valueOf(progress));
			} else {
				info.put("req_type", "6");
			}
			if (type == ReportType.GIFT) {
				TCUManager.getInstance().sendGiftStat(info);
			} else if (type == ReportType.OPEN) {
				TCUManager.getInstance().sendOpenStat(info);
			} else if (type == ReportType.EXIT) {
				TCUManager.getInstance().sendExitStat(info);
			}
		}
	}
}
