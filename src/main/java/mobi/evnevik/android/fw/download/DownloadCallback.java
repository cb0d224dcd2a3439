/*
 * Receives each file's outcome, with error text for failures, then one completion call.
 */
package mobi.evnevik.android.fw.download;

/**
 * Told of each image download and of the end of the queue.
 */
interface DownloadCallback {
	void onDownloadResult(String fileName, boolean succeeded, String error);

	void onAllDone();
}
