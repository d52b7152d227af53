/*
 * Removes Audio68013's progress dialog and shows a long toast with the unable_to_get_track_info
 * string. No other activity state is reset here.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class Audio68013TrackInfoErrorRunnable implements Runnable { final Audio68013 activity;

	Audio68013TrackInfoErrorRunnable(Audio68013 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss busy dialog and report the failure

		this.activity.removeDialog(Audio68013.PROGRESS_DIALOG_TRACK);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
