/*
 * Fills Audio68010's track info fields from a finished load for one AudioItem, then swaps dialog 3
 * for dialog 2. The item supplies title and description. The TrackInfo supplies artist, album and
 * year, which are empty strings when it is null.
 */
package com.BelvaRix.Aghani;

final class InfoCallbackAlt implements TrackInfoListener2 {

    InfoCallbackAlt(Audio68010 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed when the load ends and dialog 2 is shown, the same ids
        // ShowInfoRunnable uses.
        this.owner.removeDialog(3);
        this.owner.infoLoadTask = null;
        this.owner.trackInfoTitle = this.item.getTitle();
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        // The scroll offset is zeroed before the flag is set and the dialog opened.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingInfoItem = null;
        this.owner.showDialog(2);
    }

    final Audio68010 owner;
    final AudioItem item;
}
