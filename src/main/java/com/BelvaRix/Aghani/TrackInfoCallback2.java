/*
 * Receives loaded track info and opens the info dialog: it removes dialog 3, drops the task
 * reference, copies title and description from the track and artist, album and year from the info,
 * then shows dialog 2 scrolled to the top.
 */
package com.BelvaRix.Aghani;

final class TrackInfoCallback2 implements TrackInfoListener2 {
    final Audio68011 player;
    final AudioItem track;
    
    TrackInfoCallback2(Audio68011 audio, AudioItem item) {
        this.player = audio;
        this.track = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.player.removeDialog(3);
        this.player.infoAsyncTask = null;
        this.player.trackInfoTitle = track.getTitle();
        
        // A null info blanks artist, album and year instead of failing; shoutcast is blanked in
        // both cases.
        if (info != null) {
            this.player.trackInfoArtist = info.getArtist();
            this.player.trackInfoAlbum = info.getAlbum();
            this.player.trackInfoYear = info.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = track.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.pendingTrackInfoItem = null;
        this.player.showDialog(2);
    }
}
