/*
 * Handles fetched track info for Audio68021. It closes dialog 3, clears the pending item, fills
 * the track-info fields from the item and the result, and opens dialog 2.
 */
package com.BelvaRix.Aghani;

final class TrackInfoReceiver implements TrackInfoListener2 {

    final Audio68021 audio;
    final AudioItem item;

    TrackInfoReceiver(Audio68021 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.pendingInfoItem = null;

        this.audio.trackInfoTitle = this.item.getTitle();
        // With null info, artist, album and year are empty; title and description come from the
        // constructor's item, and shoutcast text is always empty.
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
        // Zero is the offset ScrollToPositionRunnable4 scrolls to, so the dialog starts at the
        // top.
        this.audio.trackInfoScrollY = 0;

        // Set before showDialog(2); ClearDialogFlagOnClick and ClearDialogFlagOnCancel reset it.
        this.audio.showingTrackInfo = true;
        // The task is dropped after the fields are filled here, the reverse of the fallback task's
        // order.
        this.audio.infoTask = null;
        this.audio.showDialog(2);
    }
}
