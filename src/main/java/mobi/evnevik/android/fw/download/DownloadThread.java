/*
 * Runs one background worker that executes the queued Runnables one at a time, in the order they
 * were added. enqueueDownload turns a request map into a FileDownloadTask, and onQueueDrained
 * appends a QueueEndMarker. After each task runs, the worker tells the listener: onDownloadResult
 * for a download, onAllDone for the marker. The singleton starts itself in its constructor, and
 * any Throwable ends the loop for good.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.DefaultErrorFormatter;
import mobi.evnevik.android.fw.ads.ExceptionDescriber;
import mobi.evnevik.android.fw.ads.Logger;

public final class DownloadThread extends Thread implements DownloadQueue {

	private static DownloadThread instance;

	private final LinkedBlockingQueue taskQueue = new LinkedBlockingQueue();

	private ExceptionDescriber errorFormatter;

	private DownloadCallback listener;

	/**
	 * Set only in the Throwable handler, together with shutdown. Once it is set, no further task
	 * is run.
	 */
	private volatile boolean cancelled = false;

	private volatile boolean shutdown = false;

	private final Context context;

	private DownloadThread(Context context) {
		super("TCDNThreadV2");
		this.context = context;
		ArrayList<String> whiteListForKnownErrors = new ArrayList<String>();
		errorFormatter = new DefaultErrorFormatter(this.context,
				whiteListForKnownErrors);

		// The thread starts inside the constructor, so the first getInstance call both creates and
		// launches it, and its context is the one kept.
		start();
	}

	static DownloadThread getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadThread(context);
		}
		return instance;
	}

	private void addTask(Runnable task) {
		taskQueue.add(task);
	}

	// queues a marker after the downloads; reaching it reports all done
	@Override
	public void onQueueDrained() {
		addTask(new QueueEndMarker(this));
	}

	@Override
	public void enqueueDownload(Map info) {
		// The request is copied into a new map, and only the dn_url and dn_filename keys are read.
		Map<String, String> copy = new HashMap<String, String>(info);
		String url = copy.get("dn_url");
		String filename = copy.get("dn_filename");

		FileDownloadTask task = new FileDownloadTask(context, url, filename);
		addTask(task);
	}

	void setListener(DownloadCallback listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			// A short pause before the first take. If the pause is interrupted, that is only
			// logged.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			Logger.warn("sleep interrupted in TCNThread initialize");
		}
		while (!shutdown) {
			try {
				try {
					// take blocks until a task is available.
					Runnable task = (Runnable) taskQueue.take();
					if (!cancelled) {
						task.run();
						if (task instanceof FileDownloadTask) {
							final FileDownloadTask downloadTask = (FileDownloadTask) task;
							if (listener != null) {
								String errorMessage = null;
								// errorMessage stays null for a success. A failure is described
								// through errorFormatter, using the worker's thread name.
								if (downloadTask.getException() != null) {
									final Thread curr = Thread
											.currentThread();
									errorMessage = errorFormatter
											.describeException(curr.getName(),
													downloadTask.getException());
								}
								listener.onDownloadResult(
										downloadTask.getFileName(),
										downloadTask.getSucceeded(),
										errorMessage);
							}
						} else if (task instanceof QueueEndMarker) {
							if (listener != null) {
								listener.onAllDone();
							}
						}
					}
				} catch (InterruptedException e) {
					Logger.logInfo(e.toString());
				}
			} catch (Throwable e) {
				Logger.logError("Error on TCDNThreadV2: "
						+ AppUtils.stackTraceOf(e));
				Logger.logError("TCDN is shutting down.");
				cancelled = true;
				shutdown = true;
			}
		}
	}
}
