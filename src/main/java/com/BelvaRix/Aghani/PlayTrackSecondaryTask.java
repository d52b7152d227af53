/*
 * Runnable that swaps the progress dialog for the track-info dialog: it fills the info from the
 * stored metadata, resets the scroll position, marks the info as showing, opens the dialog and
 * then passes the track's hash to isHtmlChangedFor.
 */
package com.BelvaRix.Aghani;

/**
 * Shows info from the already loaded metadata.
 */
final class PlayTrackSecondaryTask implements Runnable {
    final Audio68013 player;
    final AudioItem track;
    final StreamMetadata loadedTrack;
    
    PlayTrackSecondaryTask(Audio68013 audio, AudioItem item, StreamMetadata loaded) {
        this.player = audio;
        this.track = item;
        this.loadedTrack = loaded;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(Audio68013.PROGRESS_DIALOG_TRACK);
        Audio68013.setTrackInfo(this.player, this.track, this.loadedTrack);
        Audio68013.clearTrackInfoScrollY(this.player);
        
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audio68013.DIALOG_TRACK_INFO);
        Audio68013.isHtmlChangedFor(this.player, this.track.getHash());
    }
}
