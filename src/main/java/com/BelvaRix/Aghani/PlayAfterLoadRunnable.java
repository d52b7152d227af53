package com.BelvaRix.Aghani;

/**
 * After loading, dialog 3 goes and dialog 2 opens with showingTrackInfo set. Only then does
 * access$4100 receive the item's URL.
 */
final class PlayAfterLoadRunnable implements Runnable {
    final Audio119300 activity;
    final AudioItem item;
    final StreamMetadata info;

    PlayAfterLoadRunnable(Audio119300 activity, AudioItem item, StreamMetadata info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119300.access$3200(activity, item, info);
        
        Audio119300.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        
        Audio119300.access$4100(activity, item.getUrl());
    }
}
