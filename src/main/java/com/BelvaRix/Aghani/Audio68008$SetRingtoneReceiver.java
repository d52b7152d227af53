/*
 * Holds the activity and receives the ring-tone service's RINGTONE_SET and ERROR broadcasts once
 * Audio68008.onStart registers it. onReceive tells the two apart by action and changes no state.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68008$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio68008 audio;

    public Audio68008$SetRingtoneReceiver(Audio68008 audio) {
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
        }
    }
}
