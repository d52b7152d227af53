/*
 * On dialog cancel, stops the running info task with interruption allowed, then clears the pending
 * item and task reference and removes dialog 3.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class LoadCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialog)
    {
        // With no task running, the cancel changes nothing.
        if(player.infoTask != null)
        {
            player.infoTask.cancel(true);
            player.pendingItem = null;
            player.infoTask = null;
            player.removeDialog(3);
        }
    }
	final Audio68016 player;

    LoadCancelListener(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
