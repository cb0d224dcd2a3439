/*
 * Receives the 0 to 10 microphone level that RecordingThread computes from each read.
 */
package mobi.evnevik.android.util;

public  interface LevelListener {
  public void onLevelChanged(int level);
}
