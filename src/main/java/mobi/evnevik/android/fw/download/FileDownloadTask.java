/*
 * Downloads one URL with an HTTP GET into a named file in an images directory on external storage.
 * It records the result in succeeded and exception, which DownloadThread reads after run returns.
 * An existing non-empty file counts as success without any network access. Missing storage, a
 * status other than 200, or an I/O error leaves the cause in exception, and a file that was opened
 * is deleted. The stream, file and connection are always closed in finally.
 */
package mobi.evnevik.android.fw.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.evnevik.android.fw.ads.AppUtils;
import mobi.evnevik.android.fw.ads.Logger;

public final class FileDownloadTask implements Runnable {

	/**
	 * The path is computed once, when the class loads.
	 */
	private static final String imageDir = Environment
			.getExternalStorageDirectory().getPath()
			+ "/EvneVik/ims";

	private String url;

	private String fileName;

	/**
	 * Wraps the caught exception. It stays null unless run failed.
	 */
	private Exception exception;

	private boolean succeeded;

	private String filePath;

	private int bytesDownloaded;

	private boolean started;

	private int statusCode;

	/**
	 * Stays -1 until a response arrives, and getContentLength also gives -1 when the length is
	 * unknown.
	 */
	private int contentLength = -1;

	@SuppressWarnings("unused")
	private Context context;

	public FileDownloadTask(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
		started = false;
		succeeded = false;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean getSucceeded() {
		return succeeded;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void run() {
		InputStream input = null;
		RandomAccessFile file = null;
		HttpURLConnection connection = null;
		try {
			if (!AppUtils.isSdCardMounted()) {
				throw new Exception("External storage unavilable.");
			}
			File dir = new File(imageDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File image = new File(dir, fileName);
			filePath = image.getAbsolutePath();
			// a non-empty file is taken as an earlier complete download
			if (image.exists() && image.length() > 0) {
				Logger.logDebug(fileName + "(" + url + ")"
						+ "exists, return succeed immediately.");
				succeeded = true;
				return;
			}
			URL imageURL = new URL(url);
			connection = (HttpURLConnection) imageURL.openConnection();
			// Connect and read each get their own 60-second timeout.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("GET");
			statusCode = connection.getResponseCode();
			// Any status other than 200, such as 206 or 404, is treated as a failure.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("status code: " + statusCode);
			}
			contentLength = connection.getContentLength();
			// Mode "rwd" writes the file's content through to the device on every write. The file
			// is missing or empty at this point, so writing from offset 0 leaves no old bytes
			// behind.
			file = new RandomAccessFile(image, "rwd");
			input = connection.getInputStream();
			byte[] buffer = new byte[10240];
			while (true) {
				int byteCount = input.read(buffer);
				if (byteCount == -1) {
					break;
				}
				file.write(buffer, 0, byteCount);
				bytesDownloaded += byteCount;
			}
			succeeded = true;
		} catch (Exception e) {
			exception = new Exception(e);
			// a partial file would pass for a complete download next time
			if (file != null) {
				new File(filePath).delete();
			}
		} finally {
			// Errors while closing are swallowed, so they cannot change the recorded result.
			try {
				if (input != null) {
					input.close();
				}
				if (file != null) {
					file.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
			}
		}
	}
}
