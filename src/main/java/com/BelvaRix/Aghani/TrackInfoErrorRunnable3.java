/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * player as the toast's context.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorRunnable3 implements Runnable
{

    public final void run()
    {
        player.removeDialog(3);
        Toast toast = Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

	final Audio68016 player;

    TrackInfoErrorRunnable3(Audio68016 audio68016)
    {
        player = audio68016;
    }
}
