/*
 * Handles cancelling Audio68015's progress dialog. It cancels the running info task, drops the
 * pending item and the task reference, and then removes the progress dialog.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68015CancelTaskListener implements DialogInterface.OnCancelListener { final Audio68015 activity;

	Audio68015CancelTaskListener(Audio68015 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.activity.infoTask != null) {
			this.activity.infoTask.cancel(true);

			Audio68015.clearPendingItem(this.activity);
			Audio68015.clearInfoTask(this.activity);

			this.activity.removeDialog(Audio68015.PROGRESS_DIALOG_TRACK);
		}
	}
	
}
