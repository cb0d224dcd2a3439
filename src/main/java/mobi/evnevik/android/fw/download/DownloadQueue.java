/*
 * Accepts download requests as raw maps, then a call once they have drained.
 */
package mobi.evnevik.android.fw.download;

import java.util.Map;

/**
 * Takes image downloads ("dn_url", "dn_filename") and an end marker after them.
 */
interface DownloadQueue {
	void enqueueDownload(Map info);

	void onQueueDrained();
}
