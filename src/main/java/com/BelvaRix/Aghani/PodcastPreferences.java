package com.BelvaRix.Aghani;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type setting that the screens read on every start, kept in the app's default
 * preferences under "player_type" by its PlayerType name; STREAM when it is not set.
 */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
