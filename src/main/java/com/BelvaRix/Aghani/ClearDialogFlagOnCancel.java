/*
 * Clears showingTrackInfo when its dialog is cancelled; TrackInfoReceiver and
 * TrackInfoFallbackTask set that flag before showing dialog 2.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ClearDialogFlagOnCancel implements DialogInterface.OnCancelListener {
    final Audio68021 audio;

    ClearDialogFlagOnCancel(Audio68021 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(android.content.DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}
