/*
 * Finishes the given QueryDlg, with no broadcast or other side effect.
 */
package mobi.evnevik.android.fw;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
	final QueryDlg dialog;

	FinishClickListener(QueryDlg dialog) {
		this.dialog = dialog;
	}

	public final void onClick(final View v) {
		dialog.finish();
	}
}
