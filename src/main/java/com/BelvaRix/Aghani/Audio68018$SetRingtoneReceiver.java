/*
 * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts, registered by the
 * activity in onStart and dropped in onStop. onReceive compares the action with both names but
 * changes no state or view.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68018$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio68018 activity;
    
    public Audio68018$SetRingtoneReceiver(Audio68018 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals(action);
        }
    }
}
