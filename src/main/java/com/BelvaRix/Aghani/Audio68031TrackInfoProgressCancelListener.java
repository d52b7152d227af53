package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" progress dialog of Audio68031 stops the lookup, so no info
 * dialog follows.
 */
final class Audio68031TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio68031 activity;

	Audio68031TrackInfoProgressCancelListener(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			// Nothing is left pending, so a state save does not start the lookup again.
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
