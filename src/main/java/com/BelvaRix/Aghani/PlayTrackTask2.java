package com.BelvaRix.Aghani;

/**
 * Shows info from the already loaded metadata.
 */
final class PlayTrackTask2 implements Runnable {
    final Audio68011 player;
    final AudioItem track;
    final StreamMetadata loadedTrack;
    
    PlayTrackTask2(Audio68011 audio, AudioItem item, StreamMetadata loaded) {
        this.player = audio;
        this.track = item;
        this.loadedTrack = loaded;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.fillTrackInfo(this.track, this.loadedTrack);
        this.player.trackInfoScrollY = 0;
        
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
        this.player.hasNewBadHtml(this.track.getHash());
    }
}
