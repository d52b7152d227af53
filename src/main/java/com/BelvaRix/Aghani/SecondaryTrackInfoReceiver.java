package com.BelvaRix.Aghani;

/**
 * Fills the track info fields from a lookup result and opens dialog 2.
 */
final class SecondaryTrackInfoReceiver implements TrackInfoListener2 {

    final Audio68022 audio;
    final AudioItem item;

    SecondaryTrackInfoReceiver(Audio68022 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.hideProgress();

        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with artist, album and year empty.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.getArtist();
            this.audio.trackInfoAlbum = trackInfo.getAlbum();
            this.audio.trackInfoYear = trackInfo.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";

        this.audio.trackInfoPath = this.item.getPath();
        this.audio.refreshTrackInfo();

        this.audio.showingTrackInfo = true;
        // resetTrackInfo runs after the fields are filled here, the reverse of the fallback task's
        // order.
        this.audio.resetTrackInfo();
        this.audio.showDialog(2);
    }
}
