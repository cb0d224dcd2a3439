/*
 * Runnable that CallbackAnimationDrawable.start posts; running it calls the drawable's
 * onAnimationFinished.
 */
package mobi.evnevik.android.util;

final class AnimationEndRunnable implements Runnable{
	final CallbackAnimationDrawable animation;
	
	AnimationEndRunnable(CallbackAnimationDrawable animation){
		this.animation = animation;
	}
	
	public final void run(){
		animation.onAnimationFinished();
	}
}
