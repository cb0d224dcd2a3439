/*
 * Fills every NoticeTemplate text in Chinese. NoticeTemplate.create returns it for
 * Language.CHINESE.
 */
package mobi.evnevik.android.fw.download2;

public final class ChineseNoticeTemplate extends NoticeTemplate {

	public ChineseNoticeTemplate() {
		title = "提示";
		downloadingText = "正在下载，";
		completeText = "下载完成，";
		failedText = "下载失败，";
		retryText = "点击可重试";
		installText = "点击可安装";
		detailsText = "点击查看下载详情";
	}
}
