/*
 * Clears the owning Audio68015's showingTrackInfo flag when any button of its dialog is clicked;
 * which button does not matter.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68015DismissClickListener implements DialogInterface.OnClickListener { final Audio68015 activity;

	Audio68015DismissClickListener(Audio68015 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}

}
