package com.BelvaRix.Aghani;

/**
 * Per-item listener; keeps its item so a ready track is passed back together with it.
 */
final class ItemCallbackAlt implements AudioErrorListener {
    ItemCallbackAlt(Audio68010 audio68010, AudioItem audioItem) {
        super();
        this.owner = audio68010;
        this.item = audioItem;
    }

    @Override
    public final void onError(String audioItem, int errorInt) {
        String message = "onError: " + errorInt + " for: " + audioItem;
        switch (errorInt) {
        // Only codes -3 and -1 store the string in lastMetadataHtml; every other code is ignored.
        case -3:
        case -1:
            this.owner.lastMetadataHtml = audioItem;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onItemReady(StreamMetadata loadedTrack) {
        this.owner.showTrackInfo(this.item, loadedTrack);
    }

    final Audio68010 owner;
    final AudioItem item;
}
