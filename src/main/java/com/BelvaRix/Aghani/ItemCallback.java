package com.BelvaRix.Aghani;

/**
 * Per-item listener; keeps its item so a ready track is passed back together with it.
 */
final class ItemCallback implements AudioErrorListener {
    ItemCallback(Audio68008 audio68008, AudioItem audioItem) {
        super();
        this.owner = audio68008;
        this.item = audioItem;
    }

    @Override
    public final void onError(String audioItem, int errorInt) {
        String message = "onError: " + errorInt + " for: " + audioItem;
        switch (errorInt) {
        // Only codes -3 and -1 store the string in lastBad68008tml; every other code is ignored.
        case -3:
        case -1:
            this.owner.lastBad68008tml = audioItem;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onItemReady(StreamMetadata loadedTrack) {
        Audio68008.deliverTrackInfo(this.owner, this.item, loadedTrack);
    }

    final Audio68008 owner;
    final AudioItem item;
}
