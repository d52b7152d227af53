/*
 * Clears the Audio119301 showingTrackInfo flag when any button of the attached dialog is clicked,
 * whatever the which value is.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class InfoDialogFlagResetOnClick implements DialogInterface.OnClickListener {
	final Audio119301 audio;

	InfoDialogFlagResetOnClick(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}
}
