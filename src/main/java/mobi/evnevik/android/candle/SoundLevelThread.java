package mobi.evnevik.android.candle;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

import mobi.evnevik.android.util.GetCalibrationValue;

final class SoundLevelThread extends Thread {
  private MediaRecorder r;
  private double amplitude;

  final MainActivity activity;

  private volatile boolean check = true;

  private SoundLevelThread(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  SoundLevelThread(MainActivity mainActivity, byte unused) {
    this(mainActivity);
  }

  public final void stopMonitoring() {
    this.check = false;
  }

  @Override
  public final void run() {
    do {
      if (this.r == null) {
        this.r = new MediaRecorder();
        this.r.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.r.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        this.r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        this.r.setOutputFile("/dev/null");

        try {
          this.r.prepare();
          this.r.start();
        } catch (RuntimeException | IOException e) {
          // prepare or start failed (for example a busy microphone): no recorder to read or stop
          e.printStackTrace();
          this.r.release();
          this.r = null;
        }
      }

      /* total decibel */
      this.amplitude = 0;
      /* counter = sample size */
      int sampleSize = 0;
      while (sampleSize < 5 && this.check) {
        if (null != this.r) {
          /* compute decibel value */
          double decibel = 10 * Math.log(this.r.getMaxAmplitude()) - 4;

          if (decibel > 0.0) {
            this.amplitude = this.amplitude + decibel;
            sampleSize++;
          }
        }
      }

      this.activity.decibel = this.amplitude / 5.0;
      ((GetCalibrationValue) this.activity.getApplication()).setCalibrationValue(this.activity.decibel);

      Log.d("devtester", String.valueOf(this.activity.decibel));

      if (this.check == false) {
        break;
      }
    } while (true);

    try {
      Thread.sleep(2000);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    Log.e(this.activity.receiver.getName(), "Exit");

    if (null != this.r) {
      this.r.stop();
      this.r.release();
      this.r = null;
    }
  }
}
