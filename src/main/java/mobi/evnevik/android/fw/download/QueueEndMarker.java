/*
 * An end-of-batch entry for a DownloadThread's run queue; it keeps a reference to that owning
 * thread.
 */
package mobi.evnevik.android.fw.download;

/**
 * Queued after the downloads; DownloadThread reports all done when it reaches it.
 */
final class QueueEndMarker implements Runnable {
	final DownloadThread owner;

	QueueEndMarker(DownloadThread owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
	}
}
