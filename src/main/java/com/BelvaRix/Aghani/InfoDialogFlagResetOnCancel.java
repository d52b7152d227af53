/*
 * Clears the Audio119301 showingTrackInfo flag whenever the dialog it is attached to is cancelled.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class InfoDialogFlagResetOnCancel implements DialogInterface.OnCancelListener {
	final Audio119301 audio;

	InfoDialogFlagResetOnCancel(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
