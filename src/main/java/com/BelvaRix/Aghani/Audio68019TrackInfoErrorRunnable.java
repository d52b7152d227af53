/*
 * Removes loading dialog 3 on the owning Audio68019 and then shows a long toast saying track info
 * could not be fetched.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Holds only the owner, so one instance can be reused for any failed lookup.
 */
final class Audio68019TrackInfoErrorRunnable implements Runnable
{
	Audio68019TrackInfoErrorRunnable(Audio68019 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
    	owner.removeDialog(3);
    	// The loading dialog is removed first.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio68019 owner;
}
