/*
 * Sleeps one second six times, setting progress to 10, 20 and so on up to 60; the first five steps
 * send 65537, and the sixth sends 65536 and returns.
 */
package mobi.evnevik.android.candle;

import android.os.Message;

final class CalibrationTask implements Runnable {
	final CalibrationActivity activity;
	CalibrationTask(CalibrationActivity calibrationActivity) {
		activity = calibrationActivity;
	}

	public final void run() {
		for (int i = 0; i < 6; i++) {
			try
			{
				Thread.sleep(1000L);
				activity.progress = ((i + 1) * 10);
				if (i == 5) {
					Message finishMessage = new Message();
					finishMessage.what = 65536;
					activity.handler.sendMessage(finishMessage);
					return;
				} else {
					Message progressMessage = new Message();
					progressMessage.what = 65537;
					activity.handler.sendMessage(progressMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
