/*
 * When a dialog is cancelled while the Audio68019 owner has a trackInfoTask, cancels that task and
 * clears it and the pending item through the owner's helpers, then removes dialog 3.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener
{
	DialogCancelTaskListener(Audio68019 audio)
	{
		owner = audio;
	}
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// With no task, a cancel does nothing and dialog 3 is left as it is.
		if (owner.trackInfoTask != null)
		{
			owner.trackInfoTask.cancel(true);
			Audio68019.clearTrackInfoTask(owner);
			Audio68019.clearPendingTrackInfoItem(owner);
			owner.removeDialog(3);
		}
	}
	
	private final Audio68019 owner;
}
