package com.BelvaRix.Aghani;

/**
 * After loading, dialog 3 goes and dialog 2 opens with showingTrackInfo set. Only then does
 * access$4100 receive the item's URL.
 */
final class PlayAfterLoadRunnableB implements Runnable {
    final Audio119301 activity;
    final AudioItem item;
    final StreamMetadata info;

    PlayAfterLoadRunnableB(Audio119301 activity, AudioItem item, StreamMetadata info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119301.access$3200(activity, item, info);
        
        Audio119301.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        
        Audio119301.access$4100(activity, item.getUrl());
    }
}
