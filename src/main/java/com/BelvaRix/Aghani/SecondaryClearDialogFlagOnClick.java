/*
 * Clears showingTrackInfo on any button of its dialog, whichever button;
 * SecondaryClearDialogFlagOnCancel handles the cancel path.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class SecondaryClearDialogFlagOnClick implements DialogInterface.OnClickListener {
    final Audio68022 audio;

    SecondaryClearDialogFlagOnClick(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
