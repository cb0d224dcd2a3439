/*
 * A FrameLayout page that holds one ImageView for the frame image, anchored at the bottom centre
 * at its natural size. The view registers itself as its own click listener, and every tap is
 * forwarded to the PageListener if one is set.
 */
package mobi.evnevik.android.fw.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One gift page: the ad image as background, a frame image over it, and a tap that tells the
 * listener.
 */
public class GIFTFrameView extends FrameLayout implements View.OnClickListener {
  private final ImageView frame;
  private PageListener listener;

  public GIFTFrameView(Context context) {
    super(context);
    this.frame = new ImageView(context);
    // WRAP_CONTENT with CENTER_HORIZONTAL | BOTTOM keeps the frame image at its own size, sitting
    // on the bottom edge over the page background.
    addView(this.frame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    // The ImageView has no listener of its own, so taps anywhere on the page, including on the
    // frame image, reach this handler.
    setOnClickListener(this);
  }

  public final void setFrameBackground(Drawable drawable) {
    this.frame.setImageDrawable(drawable);
  }

  public final void setListener(PageListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    if (this.listener != null) {
      // Passes this page itself, so one listener can tell several pages apart.
      this.listener.onGiftClick(this);
    }
  }
}
