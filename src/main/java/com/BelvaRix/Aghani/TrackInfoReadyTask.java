/*
 * Runnable that ends a track-info load using the track alone: it drops the task and pending item
 * references, fills the player's info fields from the track, scrolls the info to the top and marks
 * it as showing before the dialog opens.
 */
package com.BelvaRix.Aghani;

/**
 * Swaps dialog 3 for dialog 2, filling only title and description from the track and blanking the rest.
 */
final class TrackInfoReadyTask implements Runnable {
    final Audio68011 player;
    final AudioItem track;
    
    TrackInfoReadyTask(Audio68011 audio, AudioItem item) {
        this.player = audio;
        this.track = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.infoAsyncTask = null;
        this.player.pendingTrackInfoItem = null;
        this.player.trackInfoTitle = track.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = track.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
