/*
 * When a dialog is cancelled, sets the Audio68020 owner's showingTrackInfo flag to false and
 * changes nothing else.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class SecondaryDialogCancelResetListener implements DialogInterface.OnCancelListener
{
	SecondaryDialogCancelResetListener(Audio68020 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		owner.showingTrackInfo = false;
	}
	
	private final Audio68020 owner;
}
