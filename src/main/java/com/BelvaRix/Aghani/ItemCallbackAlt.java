/*
 * Routes a metadata fetch result for one AudioItem back to Audio68010. Success calls showTrackInfo
 * with the captured item, and the two listed error codes only store their HTML.
 */
package com.BelvaRix.Aghani;

final class ItemCallbackAlt implements AudioErrorListener {
    ItemCallbackAlt(Audio68010 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
        // Only ERROR_BAD_HTML and ERROR_BAD_URL are stored in lastBadHtml; other codes are ignored.
        case MetadataFetchTask.ERROR_BAD_HTML:
        case MetadataFetchTask.ERROR_BAD_URL:
            this.owner.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    @Override
    public final void onItemReady(StreamMetadata metadata) {
        // The captured item pairs the metadata with the item that was requested, whatever is
        // selected now.
        this.owner.showTrackInfo(this.item, metadata);
    }

    final Audio68010 owner;
    final AudioItem item;
}
