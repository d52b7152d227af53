/*
 * Clears the activity's showingTrackInfo flag when the dialog it is attached to is cancelled, for
 * example with the back key.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio119302InfoDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio119302 audio;

	Audio119302InfoDialogCancelListener(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
