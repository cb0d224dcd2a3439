/*
 * Runs as MainActivity's sampleTask, once every 300 ms on its handler. It picks a flame animation
 * from the latest level and the sensitivity setting, then either restarts that animation or, when
 * the candle is blown out, plays sound and vibration, shows the end animation and stops its own
 * loop. It reads and writes the activity's fields directly, so it must run on the UI thread.
 */
package mobi.evnevik.android.candle;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Vibrator;

import mobi.evnevik.android.util.CallbackAnimationDrawable;

final class CandleAnimationTask implements Runnable {
	final MainActivity activity;

	CandleAnimationTask(MainActivity mainActivity) {
		activity = mainActivity;

	}

	public final void run() {
		// Reposting first keeps the loop alive on each tick; only the removeCallbacks call below
		// cancels this pending post.
		activity.handler.postDelayed(this, 300L);
		String sensitivity = activity.sensitivity;
		// 蜡烛样式的改变
		if (activity.decibelLevel > 0) {
			// Sensitivity 2 treats any positive level as a blow, while 1 and 0 raise the
			// thresholds. For level 4, sensitivity 1 gives animation2 and sensitivity 0 gives
			// idle.
			if (sensitivity.equals("2")) {
				if (activity.decibelLevel != 0) {
					if (activity.decibelLevel > 0) {
						if (!activity.paused) {
							// Clearing measuring only in non-flicker mode is what arms the
							// blow-out path below once the animation is chosen.
							if (!activity.flickerMode) {
								activity.measuring = false;
								activity.flameView
										.setBackgroundResource(R.anim.animation1);
							} else {
								activity.flameView
										.setBackgroundResource(R.anim.animation2);
							}

						}
					} else {
						activity.flameView
								.setBackgroundResource(R.anim.animation_idle);
					}

				}else {
					activity.flameView.setBackgroundResource(R.anim.animation_idle);
				}
			}

			//灵敏度为1，则用0-2表示静止动画，决定了灵敏度的高或者低
			else if (sensitivity.equals("1")) {
				if (activity.decibelLevel >= 0 && activity.decibelLevel <= 2) {
					activity.flameView.setBackgroundResource(R.anim.animation_idle);
				} else if (activity.decibelLevel > 2
						&& activity.decibelLevel <= 5) {
					activity.flameView.setBackgroundResource(R.anim.animation2);
				} else if (activity.decibelLevel > 5) {
					if (!activity.paused) {
						if (!activity.flickerMode) {
							activity.measuring = false;
							activity.flameView
									.setBackgroundResource(R.anim.animation1);
						} else {
							activity.flameView
									.setBackgroundResource(R.anim.animation2);
						}
					}
				} else {
					activity.flameView.setBackgroundResource(R.anim.animation_idle);
				}
			}

			//灵敏度为0，则用0-6表示静止动画，决定了灵敏度的高或者低
			else if (sensitivity.equals("0")) {
				if (activity.decibelLevel >= 0 && activity.decibelLevel <= 6) {
					activity.flameView.setBackgroundResource(R.anim.animation_idle);
				} else if (activity.decibelLevel > 6
						&& activity.decibelLevel <= 9) {
					activity.flameView.setBackgroundResource(R.anim.animation2);
				} else if (activity.decibelLevel > 9) {
					if (!activity.paused) {
						if (!activity.flickerMode) {
							activity.measuring = false;
							activity.flameView
									.setBackgroundResource(R.anim.animation1);
						} else {
							activity.flameView
									.setBackgroundResource(R.anim.animation2);
						}
					}
				} else {
					activity.flameView.setBackgroundResource(R.anim.animation_idle);
				}
			}
		} else{
			activity.flameView.setBackgroundResource(R.anim.animation_idle);
		}

		// The chosen resources must be animation lists, because the background is cast to
		// AnimationDrawable.
		activity.flameAnimation = (AnimationDrawable) activity.flameView
				.getBackground();

		if (activity.measuring == false) {
			if (activity.flickerMode == false) {
				if (activity.soundEnabled)
					activity.soundPool.play(activity.soundId, 1.0F, 1.0F, 0, 0,
							1.4F);
				if (activity.vibrateEnabled) {
					activity.vibrator = ((Vibrator) activity.getApplication()
							.getSystemService(Context.VIBRATOR_SERVICE));
					long[] pattern = { 100L, 10L, 100L, 500L };
					// Vibrates once: -1 means the pattern is not repeated.
					activity.vibrator.vibrate(pattern, -1);
				}
				activity.measuring = false;
				AnimationDrawable outAnimation = (AnimationDrawable) activity
						.getResources().getDrawable(R.anim.animation1);
				CallbackAnimationDrawable extinguishAnimation = new AnimationEndTask(this,
						outAnimation);
				activity.flameView.setBackgroundDrawable(extinguishAnimation);
				extinguishAnimation.start();
				// Removes the post made at the top of this run, since sampleTask is this instance;
				// the loop stays stopped until the start button posts it again.
				activity.handler.removeCallbacks(activity.sampleTask);
			} else {
				activity.flameAnimation.start();
			}
		} else {
			activity.flameView.invalidate();
			// Stopping before starting makes the newly set animation play from its first frame.
			activity.flameAnimation.stop();
			activity.flameAnimation.start();
		}
		activity.decibelText.setText("dB：" + activity.decibel);

	}
}
