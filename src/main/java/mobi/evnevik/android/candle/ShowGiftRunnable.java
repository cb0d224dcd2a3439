/*
 * Replaces the main activity's gift view with a new one filled from the gift-type list, then
 * reveals the gift button, so each run discards the previous gift view.
 */
package mobi.evnevik.android.candle;

import android.view.View;

import mobi.evnevik.android.fw.AdType;
import mobi.evnevik.android.fw.GIFTView;

final class ShowGiftRunnable implements Runnable {

  final MainActivity activity;

  ShowGiftRunnable(MainActivity mainActivity) {
    this.activity = mainActivity;
  }

  @Override
  public final void run() {
    this.activity.giftView = new GIFTView(this.activity);
    // The activity must be set before showGifts, because setVisible needs the content view found
    // here.
    this.activity.giftView.setActivity(this.activity);
    this.activity.giftView.showGifts(AdType.GIFT);
    this.activity.findViewById(R.id.gift_button).setVisibility(View.VISIBLE);
  }

}
