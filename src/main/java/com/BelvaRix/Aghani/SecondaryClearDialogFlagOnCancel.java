/*
 * Clears Audio68022's showingTrackInfo when its dialog is cancelled; the track-info runnables set
 * that flag before showing dialog 2.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class SecondaryClearDialogFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio68022 audio;

    SecondaryClearDialogFlagOnCancel(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
