/*
 * On a click of any dialog button, whatever the which value, sets the Audio68019 owner's
 * showingTrackInfo to false.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogClickResetListener implements DialogInterface.OnClickListener
{
	DialogClickResetListener(Audio68019 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		owner.showingTrackInfo = false;
	}
	
	private final Audio68019 owner;
}
