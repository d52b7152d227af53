package com.BelvaRix.Aghani;

/**
 * Opens dialog 2 with only title and description; artist, album, year and shoutcast text are set
 * empty.
 */
final class SecondaryTrackInfoFallbackTask implements Runnable {
    final Audio68022 audio;
    final AudioItem item;

    SecondaryTrackInfoFallbackTask(Audio68022 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio68022.clearTrackInfoItem(this.audio);
        // The finished task is forgotten before the fields are filled, unlike the receiver.
        Audio68022.clearInfoTask(this.audio);

        this.audio.trackInfoTitle = this.item.getTitle();
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        Audio68022.clearTrackInfoScrollY(this.audio);

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
