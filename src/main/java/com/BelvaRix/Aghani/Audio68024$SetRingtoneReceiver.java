/*
 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts once the activity registers
 * it in onStart, and onStop unregisters it. It tells the two actions apart but changes nothing for
 * either.
 */
package com.BelvaRix.Aghani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio68024$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio68024 activity;

    public Audio68024$SetRingtoneReceiver( Audio68024 activity ) {
        this.activity = activity;
    }

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        final String action = intent.getAction();
        if ( "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
        }
        else if ( "com.BelvaRix.Aghani.SetRingtoneService.ERROR".equals( action ) ) {
        }
    }
}
