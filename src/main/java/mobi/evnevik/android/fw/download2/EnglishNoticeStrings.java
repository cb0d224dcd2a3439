/*
 * English counterparts of the title and message in ChineseNoticeStrings.
 */
package mobi.evnevik.android.fw.download2;

public final class EnglishNoticeStrings extends NoticeStrings {

	public EnglishNoticeStrings() {
		title = "Current version is up to date.";
		message = " start downloading...\nRemind you when it complete.";
	}
}
