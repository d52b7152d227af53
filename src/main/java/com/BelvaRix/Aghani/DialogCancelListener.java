/*
 * Clears the player's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class DialogCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    public final void onCancel(DialogInterface dialog)
    {
        player.showingTrackInfo = false;
    }
	final Audio68016 player;

    DialogCancelListener(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
