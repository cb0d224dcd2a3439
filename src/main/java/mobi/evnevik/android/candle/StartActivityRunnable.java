/*
 * Calls goToStartPage on the held start activity when run, so that step can be posted as a task.
 */
package mobi.evnevik.android.candle;

final class StartActivityRunnable implements Runnable {

    final StartActivity activity;

    StartActivityRunnable(StartActivity startActivity) {
        this.activity = startActivity;
    }

    @Override
    public final void run() {
        this.activity.goToStartPage();
    }
}
