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
        activity.secondGifView = new GIFTView(activity);
        activity.secondGifView.setActivity(activity);
        activity.secondGifView.showGifts(AdType.OPEN);
        if (activity.secondGifView != null) {
            activity.secondGifView.setVisible(true);
        }
    }
}
