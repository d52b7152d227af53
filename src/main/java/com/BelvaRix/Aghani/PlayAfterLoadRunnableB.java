package com.BelvaRix.Aghani;

/**
 * After loading, dialog 3 goes and dialog 2 opens with showingTrackInfo set. Only then does
 * isDifferentHtml receive the item's URL.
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
        activity.setTrackInfo(item, info);
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        
        activity.isDifferentHtml(item.getUrl());
    }
}
