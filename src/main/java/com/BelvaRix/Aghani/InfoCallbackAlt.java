package com.BelvaRix.Aghani;

final class InfoCallbackAlt implements TrackInfoListener2 {

    InfoCallbackAlt(Audio68010 audio68010, AudioItem audioItem) {
        super();
        this.owner = audio68010;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio68010.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoLocation = this.item.getLocation();
        Audio68010.access$4600(this.owner);
        // The flag is set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        Audio68010.access$5300(this.owner);
        this.owner.showDialog(2);
    }

    final Audio68010 owner;
    final AudioItem item;
}
