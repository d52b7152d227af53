package com.BelvaRix.Aghani;

/**
 * Per-item listener; keeps its item so a ready track is passed back together with it.
 */
final class ItemCallbackAlt implements AudioErrorListener {
    ItemCallbackAlt(Audio68010 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        String message = "onError: " + code + " for: " + html;
        switch (code) {
        // Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
        case -3:
        case -1:
            this.owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onItemReady(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    final Audio68010 owner;
    final AudioItem item;
}
