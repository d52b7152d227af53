package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears the player's track-info flag.
 */
final class CancelListener
    implements DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialog)
    {
        player.showingTrackInfo = false;
    }
	final Audio68018 player;

    CancelListener(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
