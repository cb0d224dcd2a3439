/*
 * The tapped page view is passed along, so one listener can serve several pages.
 */
package mobi.evnevik.android.fw.gift;

import android.view.View;

/**
 * Told by a GIFTFrameView that it was tapped.
 */
public interface PageListener {
  void onGiftClick(View view);
}
