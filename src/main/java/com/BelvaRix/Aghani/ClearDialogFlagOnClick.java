/*
 * Clears showingTrackInfo on any button click of its dialog, whichever button;
 * ClearDialogFlagOnCancel covers the cancel path.
 */
package com.BelvaRix.Aghani;

final class ClearDialogFlagOnClick implements android.content.DialogInterface.OnClickListener {
    final Audio68021 audio;

    ClearDialogFlagOnClick(Audio68021 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}
