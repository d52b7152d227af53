/*
 * Clears the activity's showingTrackInfo flag when any button of the dialog it is attached to is
 * clicked; the button is not checked.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio119302InfoDialogClickListener implements DialogInterface.OnClickListener {
	final Audio119302 audio;

	Audio119302InfoDialogClickListener(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}
}
