/*
 * While running is true, reads a buffer and maps one sample to a level from 0 to 10; afterwards it
 * stops and releases the recorder.
 */
package mobi.evnevik.android.util;

final class RecordingThread extends Thread {
	final MicLevelMonitor owner;
	
	RecordingThread(final MicLevelMonitor owner){
		this.owner = owner;
	}
	
	public final void run(){
		while(owner.running){
    		short[] buffer;
    		if(owner.recorder != null){
  			  buffer = new short[owner.bufferLength];
        	if(256 < owner.recorder.read(buffer, 0, owner.bufferLength)){
        		// Requiring more than 256 samples keeps index 256 in range; for example, 12800 /
        		// 256 / 10 = 5, while -30000 gives 11 after abs, which is capped to 10.
        		int i = buffer[256] / 256 / 10;
        		i = Math.abs(i);
        		if(i > 10)
        			i = 10;
        		owner.levelListener.onLevelChanged(i);
        	}
    		}
	}
    if(owner.recorder != null){
  	  owner.recorder.stop();
  	  owner.recorder.release();
    }
  System.gc();
    }
}
