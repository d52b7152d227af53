/*
 * Receives the result of a track info load for one AudioItem and turns it into the Audio68008
 * track info dialog. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.BelvaRix.Aghani;

final class InfoCallback implements TrackInfoListener2 {

    InfoCallback(Audio68008 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog and the task reference are cleared before any field is filled.
        this.owner.removeDialog(Audio68008.DIALOG_GETTING_TRACK_INFO);
        Audio68008.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        // A null trackInfo still opens the dialog, showing blank artist, album and year.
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
        Audio68008.resetTrackInfoScrollY(this.owner);
        // The flag is set before the dialog is shown.
        this.owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before showDialog.
        Audio68008.clearPendingTrackInfoItem(this.owner);
        this.owner.showDialog(Audio68008.DIALOG_TRACK_INFO);
    }

    final Audio68008 owner;
    final AudioItem item;
}
