/*
 * Cancel listener that sets showingTrackInfo back to false on its player when the dialog is
 * cancelled.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetLoadingFlagOnCancelAlt implements DialogInterface.OnCancelListener {
    final Audio68011 player;
    
    ResetLoadingFlagOnCancelAlt(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.player.showingTrackInfo = false;
    }
}
