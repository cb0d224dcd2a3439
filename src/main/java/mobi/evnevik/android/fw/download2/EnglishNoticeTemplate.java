/*
 * English notification texts. The leading and trailing spaces matter because
 * DownloadMessageHandler joins them to appName, as in "X downloading, 42%".
 */
package mobi.evnevik.android.fw.download2;

public final class EnglishNoticeTemplate extends NoticeTemplate {

	public EnglishNoticeTemplate() {
		title = " Tip";
		downloadingText = " downloading, ";
		completeText = " complete. ";
		failedText = " failed. ";
		retryText = "Tap to retry.";
		installText = "Tap to install.";
		detailsText = "Tap to view details.";
	}

}
