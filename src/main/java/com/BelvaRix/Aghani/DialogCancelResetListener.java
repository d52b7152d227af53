/*
 * When a dialog is cancelled, sets the Audio68019 owner's showingTrackInfo flag to false and
 * changes nothing else.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelResetListener implements DialogInterface.OnCancelListener
{
	DialogCancelResetListener(Audio68019 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		owner.showingTrackInfo = false;
	}
		
	private final Audio68019 owner;
}
