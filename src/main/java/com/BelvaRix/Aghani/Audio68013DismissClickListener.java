/*
 * Clears the owning Audio68013's showingTrackInfo flag when any button of its dialog is clicked;
 * which button does not matter.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68013DismissClickListener implements DialogInterface.OnClickListener { final Audio68013 activity;

	Audio68013DismissClickListener(Audio68013 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}

}
