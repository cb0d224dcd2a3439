/*
 * Notification texts for one language, with every field assigned in the subclass constructors.
 * create picks the Chinese texts for Language.CHINESE and the English texts for any other value,
 * including null.
 */
package mobi.evnevik.android.fw.download2;

import mobi.evnevik.android.fw.ads.Language;

public abstract class NoticeTemplate {

	public String title;

	public String downloadingText;

	public String completeText;

	public String installText;

	public String failedText;

	public String retryText;

	public String detailsText;

	public static NoticeTemplate create(Language language) {
		NoticeTemplate template;
		if (language == Language.CHINESE) {
			template = new ChineseNoticeTemplate();
		} else {
			template = new EnglishNoticeTemplate();
		}
		return template;
	}

}
