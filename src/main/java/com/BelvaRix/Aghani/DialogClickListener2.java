/*
 * Clears the player's showingTrackInfo flag when any button of the attached dialog is clicked, so
 * the flag no longer reports the dialog as shown.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogClickListener2
    implements android.content.DialogInterface.OnClickListener
{

    /**
     * Any button clears showingTrackInfo, whatever its index.
     */
    public final void onClick(DialogInterface dialog, int which)
    {
        player.showingTrackInfo = false;
    }
	final Audio68016 player;

    DialogClickListener2(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
