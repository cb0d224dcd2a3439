/*
 * Kinds of download report. DownloadReporter sends nothing for TEST.
 */
package mobi.evnevik.android.fw.download2;

public enum ReportType {

	GIFT, CKU, OPEN, EXIT, TEST
}
