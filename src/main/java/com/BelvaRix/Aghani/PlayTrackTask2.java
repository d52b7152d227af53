/*
 * Runnable that removes dialog 3, fills the track info from its metadata, resets trackInfoScrollY
 * to the top, sets showingTrackInfo and shows dialog 2, finally passing the track's hash to
 * hasNewBadHtml.
 */
package com.BelvaRix.Aghani;

/**
 * Shows info from the already loaded metadata.
 */
final class PlayTrackTask2 implements Runnable {
    final Audio68011 player;
    final AudioItem track;
    final StreamMetadata metadata;
    
    PlayTrackTask2(Audio68011 audio, AudioItem item, StreamMetadata metadata) {
        this.player = audio;
        this.track = item;
        this.metadata = metadata;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.fillTrackInfo(this.track, this.metadata);
        this.player.trackInfoScrollY = 0;
        
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
        this.player.hasNewBadHtml(this.track.getHash());
    }
}
