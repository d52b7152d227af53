/*
 * Dialog cancel handler that aborts the player's track-info task with interruption, clears the
 * pending item and the task reference, and removes dialog 3.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelTrackInfoLoadListenerAlt implements DialogInterface.OnCancelListener {
    final Audio68011 player;
    
    CancelTrackInfoLoadListenerAlt(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Without a running task, cancelling does nothing.
        if (this.player.infoAsyncTask != null) {
            this.player.infoAsyncTask.cancel(true);
            this.player.pendingTrackInfoItem = null;
            this.player.infoAsyncTask = null;
            this.player.removeDialog(3);
        }
    }
}
