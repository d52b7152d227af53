package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Drops Audio68031's progress dialog and says that no track info could be had, when no track was
 * waiting for it.
 */
final class NoTrackInfoRunnable implements Runnable {
	final Audio68031 activity;

	NoTrackInfoRunnable(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
