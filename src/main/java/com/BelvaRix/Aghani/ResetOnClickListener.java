package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class ResetOnClickListener implements DialogInterface.OnClickListener {
    ResetOnClickListener(Audio68008 audio68008) {
        super();
        this.owner = audio68008;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int what) {
        this.owner.showingTrackInfo = false;
    }

    final Audio68008 owner;
}
