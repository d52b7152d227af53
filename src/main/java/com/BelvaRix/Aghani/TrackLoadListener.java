/*
 * Receives the outcome of a track load for Audio68021: success hands the item and metadata to
 * showTrackInfo, and errors are only recorded.
 */
package com.BelvaRix.Aghani;

final class TrackLoadListener implements AudioErrorListener {
    final Audio68021 audio;
    final AudioItem item;

    TrackLoadListener(Audio68021 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        // The constructor's item is passed along with the metadata; success does not touch
        // lastBadHtml.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // Only ERROR_BAD_HTML and ERROR_BAD_URL keep the reason in lastBadHtml; every other code leaves it
        // unchanged.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_BAD_URL:
                this.audio.lastBadHtml = reason;
                break;
            default:
                break;
        }
    }
}
