/*
 * Receives fetched track info for Audio68022. It closes dialog 3, fills the activity's track-info
 * fields and opens dialog 2.
 */
package com.BelvaRix.Aghani;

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
        Audio68022.clearTrackInfoItem(this.audio);

        // The title and description always come from the constructor's item, not from trackInfo.
        this.audio.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog: artist, album and year become empty strings;
        // shoutcast text is always empty here.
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

        this.audio.trackInfoDescription = this.item.getDescription();
        Audio68022.clearTrackInfoScrollY(this.audio);

        // showingTrackInfo is set true before showDialog(2); the clear-flag listeners reset it
        // when the dialog is clicked or cancelled.
        this.audio.showingTrackInfo = true;
        // The finished task is forgotten after the fields are filled here, the reverse of the
        // fallback task's order.
        Audio68022.clearInfoTask(this.audio);
        this.audio.showDialog(2);
    }
}
