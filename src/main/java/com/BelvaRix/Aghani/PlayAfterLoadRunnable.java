package com.BelvaRix.Aghani;

/**
 * After loading, dialog 3 goes and dialog 2 opens with showingTrackInfo set. Only then does
 * isNewHtml receive the item's URL.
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
        activity.fillTrackInfo(item, info);
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        
        activity.isNewHtml(item.getUrl());
    }
}
