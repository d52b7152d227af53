package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Closing Audio68031's track info dialog with its button ends the dialog's showing state.
 */
final class Audio68031TrackInfoOkListener implements DialogInterface.OnClickListener {
	final Audio68031 activity;

	Audio68031TrackInfoOkListener(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
