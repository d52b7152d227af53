package com.BelvaRix.Aghani;

import android.widget.Toast;

/**
 * Dialog 3 was opened without an item: it is removed and unable_to_get_track_info shown.
 */
final class NoItemRunnable implements Runnable {
    final Audio68018 player;

    NoItemRunnable(Audio68018 audio68018)
    {
        player = audio68018;
    }

    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
