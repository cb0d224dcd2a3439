/*
 * Samples microphone amplitude on a background thread and publishes a decibel figure to the main
 * activity and to the application's calibration value. Each round averages five positive readings.
 * Rounds repeat until stopMonitoring clears the flag; the thread then waits two seconds and stops
 * the recorder. Audio goes to /dev/null, so only the amplitude readings matter.
 */
package mobi.evnevik.android.candle;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

import mobi.evnevik.android.util.GetCalibrationValue;

final class SoundLevelThread extends Thread {
  private MediaRecorder recorder;
  private double totalDecibel;

  final MainActivity activity;

  /**
   * Volatile so that a clear from another thread is seen by the spinning sample loop.
   */
  private volatile boolean monitoring = true;

  SoundLevelThread(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  public final void stopMonitoring() {
    this.monitoring = false;
  }

  @Override
  public final void run() {
    do {
      // The recorder is null on the first round or after a failed prepare, so each round retries
      // creating it.
      if (this.recorder == null) {
        this.recorder = new MediaRecorder();
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.recorder.setOutputFile("/dev/null");

        try {
          this.recorder.prepare();
          this.recorder.start();
        } catch (RuntimeException | IOException e) {
          // prepare or start failed (for example a busy microphone): no recorder to read or stop
          e.printStackTrace();
          this.recorder.release();
          this.recorder = null;
        }
      }

      /* total decibel */
      this.totalDecibel = 0;
      /* counter = sample size */
      int sampleSize = 0;
      // Spins without sleeping: with no recorder, or with readings that stay non-positive, it
      // loops until monitoring stops.
      while (sampleSize < 5 && this.monitoring) {
        if (null != this.recorder) {
          /* compute decibel value */
          double decibel = 10 * Math.log(this.recorder.getMaxAmplitude()) - 4;

          if (decibel > 0.0) {
            this.totalDecibel = this.totalDecibel + decibel;
            sampleSize++;
          }
        }
      }

      // Always divides by five, so a round cut short by stopMonitoring gives a lower average.
      this.activity.decibel = this.totalDecibel / 5.0;
      ((GetCalibrationValue) this.activity.getApplication()).setCalibrationValue(this.activity.decibel);

      Log.d("devtester", String.valueOf(this.activity.decibel));

      if (this.monitoring == false) {
        break;
      }
    } while (true);

    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    Log.e(this.activity.soundLevelThread.getName(), "Exit");

    // Null here when the last prepare or start failed, so there is nothing to stop.
    if (null != this.recorder) {
      this.recorder.stop();
      this.recorder.release();
      this.recorder = null;
    }
  }
}
