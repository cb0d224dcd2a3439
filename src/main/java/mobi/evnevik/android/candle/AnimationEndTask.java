/*
 * Runs when the flame animation drawable reports that it has finished. It then restores the main
 * screen through the parent task's activity: the flame view leaves the layout, the root background
 * goes transparent and the start button takes clicks again.
 */
package mobi.evnevik.android.candle;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import mobi.evnevik.android.util.CallbackAnimationDrawable;

final class AnimationEndTask extends CallbackAnimationDrawable {

  final CandleAnimationTask parent;

  AnimationEndTask(CandleAnimationTask parent, AnimationDrawable ani) {
    super(ani);
    this.parent = parent;
  }

  /* Hides the flame and re-enables the start button once the animation ends */
  @Override
  public final void onAnimationFinished() {
    this.parent.activity.flameView.setVisibility(View.GONE);
    this.parent.activity.rootLayout.setBackgroundColor(Color.TRANSPARENT);
    this.parent.activity.startButton.setClickable(true);
  }
}
