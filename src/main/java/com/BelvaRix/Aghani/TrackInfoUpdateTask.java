/*
 * Runnable that finishes a track-info load with only the track's own data: it removes dialog 3,
 * clears the load task and pending item, sets title and description from the track with artist,
 * album, year and shoutcast blank, and opens dialog 2 at the top.
 */
package com.BelvaRix.Aghani;

final class TrackInfoUpdateTask implements Runnable {
    final Audio68010 player;
    final AudioItem track;
    
    TrackInfoUpdateTask(Audio68010 audio, AudioItem item) {
        this.player = audio;
        this.track = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.infoLoadTask = null;
        this.player.pendingInfoItem = null;
        this.player.trackInfoTitle = track.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = track.getDescription();
        // All fields must be set before the scroll reset and before showDialog.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
