/*
 * Handles cancelling Audio68013's progress dialog. It cancels the running info task, drops the
 * pending item and the task reference, and then removes the progress dialog.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68013CancelTaskListener implements DialogInterface.OnCancelListener { final Audio68013 activity;

	Audio68013CancelTaskListener(Audio68013 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);

			Audio68013.clearPendingItem(this.activity);
			Audio68013.clearInfoTask(this.activity);

			this.activity.removeDialog(Audio68013.PROGRESS_DIALOG_TRACK);
		}
	}
	
}
