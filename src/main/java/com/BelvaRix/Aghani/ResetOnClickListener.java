/*
 * Clears Audio68008's showingTrackInfo flag on a click from its dialog. The button id passed as
 * what is not examined.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener {
    ResetOnClickListener(Audio68008 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int what) {
        this.owner.showingTrackInfo = false;
    }

    final Audio68008 owner;
}
