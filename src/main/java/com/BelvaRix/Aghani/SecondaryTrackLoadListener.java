/*
 * Forwards a track load to Audio68022: a loaded track goes to showTrackInfoFor together with the
 * item, and errors only record their reason.
 */
package com.BelvaRix.Aghani;

final class SecondaryTrackLoadListener implements AudioErrorListener {
    final Audio68022 audio;
    final AudioItem item;

    SecondaryTrackLoadListener(Audio68022 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata loadedTrack) {
        Audio68022.showTrackInfoFor(this.audio, this.item, loadedTrack);
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // Only ERROR_BAD_HTML and ERROR_BAD_URL store the reason in lastHtml; other codes leave it
        // unchanged and show nothing.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_BAD_URL:
                this.audio.lastHtml = reason;
                break;
            default:
                break;
        }
    }
}
