/*
 * Chinese-language title and message for the NoticeStrings fields.
 */
package mobi.evnevik.android.fw.download2;

public final class ChineseNoticeStrings extends NoticeStrings {

	public ChineseNoticeStrings() {
		title = "当前软件为最新版本";
		message = "开始下载...\n下载成功后会提示安装";
	}

}
