/*
 * Dialog cancel listener that clears the player's showingTrackInfo flag, so a cancelled info
 * dialog no longer counts as showing.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetLoadingFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio68010 player;
    
    ResetLoadingFlagOnCancel(Audio68010 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        this.player.showingTrackInfo = false;
    }
}
