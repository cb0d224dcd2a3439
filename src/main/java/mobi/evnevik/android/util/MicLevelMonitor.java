/*
 * Opens the microphone at 11025 Hz, mono, 16-bit PCM, using the smallest buffer the device allows.
 * It then starts a RecordingThread that reports levels to the given listener until stop is called.
 * If the recorder does not initialise, it is set to null, and the thread runs without reading.
 */
package mobi.evnevik.android.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder;

public final class MicLevelMonitor implements  OnRecordPositionUpdateListener{
	public final int updateInterval = 10;
	private final int sampleIndex = 256;
	int bufferLength;
	AudioRecord recorder;
	private RecordingThread thread;
	boolean running;
	LevelListener levelListener;
	
	public MicLevelMonitor(LevelListener listener){
		bufferLength = AudioRecord.getMinBufferSize(11025,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
	     recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025,
	                AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                AudioFormat.ENCODING_PCM_16BIT, bufferLength);
             // A recorder that is still uninitialised after construction is dropped;
             // RecordingThread checks for null before reading and before cleanup.
             if(recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
            	 recorder = null;
               else
                while(recorder.getState() == AudioRecord.STATE_UNINITIALIZED);
             	levelListener = listener;
        	   if(recorder != null)
        		   recorder.startRecording();
        	   running = true;
        	   thread = new RecordingThread(this);
        	   thread.start();
	}
	/**
	 * Only clears the flag; the thread leaves its loop after the current read, then stops and
	 * releases the recorder.
	 */
	public final void stop(){
		running = false;
	}
	@Override
	public final void onMarkerReached(AudioRecord recorder) {
		System.out.println("onMarkerReached");
		
	}
	@Override
	public final void onPeriodicNotification(AudioRecord recorder) {
		System.out.println("onPeriodicNotification");
	}

}
