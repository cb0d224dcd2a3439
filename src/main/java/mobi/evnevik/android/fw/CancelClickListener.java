/*
 * Handles QueryDlg's cancel action. When the dialog came from "tcu2", it first broadcasts a
 * download-cancel intent carrying the dialog's task id; in every case it then finishes the dialog.
 */
package mobi.evnevik.android.fw;

import android.content.Intent;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final QueryDlg dialog;

	CancelClickListener(QueryDlg dialog) {
		this.dialog = dialog;
	}

	public final void onClick(final View v) {
		if (dialog.from != null && dialog.from.equals("tcu2")) {
			Intent intent = new Intent();
			intent.setAction("mobi.evnevik.android.fw.DOWNLOAD_CANCEL");
			intent.putExtra("dn_task_id", dialog.taskId);
			dialog.sendBroadcast(intent);
		}

		dialog.finish();
	}
}
