/*
 * Copies another AnimationDrawable's frames and, on start, schedules onAnimationFinished after the
 * summed frame durations; for example, three 100 ms frames give 300 ms.
 */
package mobi.evnevik.android.util;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class CallbackAnimationDrawable extends AnimationDrawable{
	Handler handler;

	private int sumFrameDurations(){
		int time = 0;
		for(int i=0; i<getNumberOfFrames(); i++)
			time += getDuration(i);
		return time;
	}

	public abstract void onAnimationFinished();

	public CallbackAnimationDrawable(AnimationDrawable ad) {
		for (int i = 0; i < ad.getNumberOfFrames(); i++)
			addFrame(ad.getFrame(i), ad.getDuration(i));
	}

	public void start() {
		super.start();
		// A Handler built with no arguments binds to the calling thread's Looper, so start must be
		// called on a thread that has one.
		handler = new Handler();
		handler.postDelayed(new AnimationEndRunnable(this), sumFrameDurations());
	}
}
