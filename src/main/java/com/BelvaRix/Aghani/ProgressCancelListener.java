package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancelling the "getting track info" dialog stops the running info task, drops it and its item,
 * and removes dialog 3. Without a task nothing happens.
 */
final class ProgressCancelListener
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialog)
    {
        if(player.trackInfoTask != null)
        {
            player.trackInfoTask.cancel(true);
            player.trackInfoTask = null;
            player.pendingItem = null;
            player.removeDialog(3);
        }
    }
	final Audio68018 player;

    ProgressCancelListener(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
