/*
 * Handles the buttons of the main activity's exit dialog: positive finishes the activity, neutral
 * sends it to the background, and any other button does nothing.
 */
package mobi.evnevik.android.candle;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {

    final MainActivity mainActivity;

    ExitDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                this.mainActivity.finish();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Passing true moves the whole task back even when this activity is not the task's
                // root.
                this.mainActivity.moveTaskToBack(true);
                break;
        }
    }
}
