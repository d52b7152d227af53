package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancelling Audio68031's track info dialog ends the dialog's showing state.
 */
final class Audio68031TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio68031 activity;

	Audio68031TrackInfoCancelListener(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
