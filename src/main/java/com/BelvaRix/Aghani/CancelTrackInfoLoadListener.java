/*
 * Cancel handler that stops a running track-info load: it interrupts the task, forgets the pending
 * item and the task, and removes dialog 3.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CancelTrackInfoLoadListener implements DialogInterface.OnCancelListener {
    final Audio68010 player;
    
    CancelTrackInfoLoadListener(Audio68010 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        // Does nothing when no load is running.
        if (this.player.infoLoadTask != null) {
            this.player.infoLoadTask.cancel(true);
            this.player.pendingInfoItem = null;
            this.player.infoLoadTask = null;
            this.player.removeDialog(3);
        }
    }
}
