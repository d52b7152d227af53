/*
 * Clears the owning Audio68015's showingTrackInfo flag when the dialog it listens to is cancelled,
 * for example with the back key.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68015DismissCancelListener implements DialogInterface.OnCancelListener { final Audio68015 activity;

	Audio68015DismissCancelListener(Audio68015 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
