/*
 * Builds a new open-type gift view on the main activity, fills it from the open list and shows it
 * over the content view at once.
 */
package mobi.evnevik.android.candle;

import mobi.evnevik.android.fw.AdType;
import mobi.evnevik.android.fw.GIFTView;

final class ShowOpenGiftRunnable implements Runnable {

    final MainActivity activity;

    ShowOpenGiftRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        activity.openGiftView = new GIFTView(activity);
        activity.openGiftView.setActivity(activity);
        activity.openGiftView.showGifts(AdType.OPEN);
        // setVisible does nothing unless showGifts found a non-null open list and setActivity
        // found a content view.
        if (activity.openGiftView != null) {
            activity.openGiftView.setVisible(true);
        }
    }
}
