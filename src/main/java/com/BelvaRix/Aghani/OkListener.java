package com.BelvaRix.Aghani;

import android.content.DialogInterface;

/**
 * The track info dialog's OK button: any button clears the player's track-info flag.
 */
final class OkListener
    implements DialogInterface.OnClickListener
{

    public final void onClick(DialogInterface dialog, int which)
    {
        player.showingTrackInfo = false;
    }
	final Audio68018 player;

    OkListener(Audio68018 audio68018)
    {
        player = audio68018;
    }
}
