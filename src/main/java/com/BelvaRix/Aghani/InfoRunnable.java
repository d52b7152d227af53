/*
 * Tears down the Audio68008 progress dialog, task and pending item, then fills the info fields.
 * Artist, album, year and shoutcast are set to empty strings, and title and description are taken
 * from the item. The scroll offset is reset and the info dialog is shown.
 */
package com.BelvaRix.Aghani;

/**
 * Opens the track info dialog knowing only the title and location.
 */
final class InfoRunnable implements Runnable {
    InfoRunnable(Audio68008 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio68008.DIALOG_GETTING_TRACK_INFO);
        Audio68008.clearTrackInfoTask(this.owner);
        Audio68008.clearPendingTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = this.item.getTitle();
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.getDescription();
        Audio68008.resetTrackInfoScrollY(this.owner);
        // ResetOnCancelListener and ResetOnClickListener are the shown code that sets this flag
        // back to false.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio68008.DIALOG_TRACK_INFO);
    }

    final Audio68008 owner;
    final AudioItem item;
}
