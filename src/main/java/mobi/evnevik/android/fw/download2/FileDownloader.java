/*
 * A thread that downloads one URL over HttpURLConnection into a file and reports to a Handler.
 * Message what values 0 to 99 are percent progress. 100 carries the absolute path in obj and the
 * elapsed seconds in arg1. -100 means an unknown length or any exception, and -200 means the
 * download was cancelled. The file goes to a fixed folder on external storage when that is
 * mounted, and to the app's files directory otherwise.
 */
package mobi.evnevik.android.fw.download2;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader extends Thread {

	private static final String DOWNLOAD_DIR = Environment
			.getExternalStorageDirectory().getPath() + "/EvneVik/download";
	private String fileName;
	private String filePath;
	private Context context;
	private String url;
	private int totalSize;
	/**
	 * Set by cancel from another thread and read in run, only at the points where the percent
	 * changes.
	 */
	private boolean cancelled;
	private Handler handler;

	public FileDownloader(Context ctx, Handler h, String url, String filename) {
		context = ctx;
		handler = h;
		this.url = url;
		fileName = filename;
		cancelled = false;
	}

	public final void cancel() {
		cancelled = true;
	}

	public final String getFilePath() {
		return filePath;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream in = null;
		RandomAccessFile out = null;
		long t1 = System.currentTimeMillis();
		try {
			URL remoteUrl = new URL(url);
			conn = (HttpURLConnection) remoteUrl.openConnection();
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			conn.setRequestMethod("GET");
			totalSize = conn.getContentLength();
			// Without a length the percent cannot be computed, so the download is refused with
			// -100.
			if (totalSize == -1) {
				handler.sendEmptyMessage(-100);
				return;
			}
			// file name
			String realfilename = "";
			if (fileName == null) {
				String cd = conn.getHeaderField("Content-Disposition");
				String filename = "";
				if (cd != null) {
					// Keeps the text after the last "filename=", drops quotes, and keeps only what
					// follows the last slash or backslash; for example, attachment;
					// filename="dir/app.apk" gives app.apk.
					int idx = cd.lastIndexOf("filename=");
					filename = cd.substring(idx + "filename=".length()).replace(
							"\"", "");
					filename = filename.trim();
					filename = filename.substring(Math.max(
							filename.lastIndexOf('/'),
							filename.lastIndexOf('\\')) + 1);
				}
				// Falls back to the last path segment of the final URL; for example, a URL ending
				// in /files/app.apk gives app.apk.
				if (filename.equals("")) {
					filename = conn.getURL().toString();
					filename = filename.substring(filename.lastIndexOf("/") + 1);
				}
				realfilename = filename;
			} else {
				realfilename = fileName;
			}

			String dir = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED) ? DOWNLOAD_DIR : "/data/data/"
					+ context.getPackageName() + "/files";
			File downloadDir = new File(dir);
			if (!downloadDir.exists())
				downloadDir.mkdirs();
			File file = new File(downloadDir, realfilename);
			// Names that resolve outside the download directory, such as "../x.apk", throw
			// IOException, and the catch reports that as -100.
			if (!file.getCanonicalPath().startsWith(
					downloadDir.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + realfilename);
			}
			boolean isInternal = downloadDir.getAbsolutePath().startsWith(
					"/data/data/");
			if (isInternal) {
				try {
					String command = "chmod 771 "
							+ downloadDir.getAbsolutePath();
					Runtime runtime = Runtime.getRuntime();
					runtime.exec(command);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Any file with the same name is deleted, so the new data is written into an empty
			// file.
			try {
				if (file.exists())
					file.delete();
			} catch (Exception e) {
			}
			filePath = file.getAbsolutePath();
			out = new RandomAccessFile(file, "rwd");
			in = conn.getInputStream();
			int step = 0;
			int oldStep = -1;
			int downloaded = 0;
			int count = 0;
			byte[] buff = new byte[1024 * 10];
			while ((count = in.read(buff)) != -1) {
				out.write(buff, 0, count);
				downloaded += count;
				// The float division keeps the fraction before scaling; for example, 1000 of 2000
				// bytes gives 50, where integer division would give 0.
				step = (int) ((float) downloaded / totalSize * 100);
				// Messages are sent only when the percent changes, so a large file does not flood
				// the handler; reaching 100 sends the completion message and skips the cancel
				// check.
				if (oldStep != step) {
					if (step == 100) {
						Message msg = handler.obtainMessage();
						msg.what = 100;
						msg.obj = file.getAbsolutePath();
						// Whole seconds since run began; for example, 9800 ms gives 9.
						msg.arg1 = (int) ((System.currentTimeMillis() - t1) / 1000);
						handler.sendMessage(msg);
					} else {
						if (!cancelled) {
							handler.sendEmptyMessage(step);
						} else {
							handler.sendEmptyMessage(-200);
							break;
						}
					}
				}
				oldStep = step;
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(-100);
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				conn.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
