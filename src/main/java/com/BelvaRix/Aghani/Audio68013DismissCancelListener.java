/*
 * Clears the owning Audio68013's showingTrackInfo flag when the dialog it listens to is cancelled,
 * for example with the back key.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio68013DismissCancelListener implements DialogInterface.OnCancelListener { final Audio68013 activity;

	Audio68013DismissCancelListener(Audio68013 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
