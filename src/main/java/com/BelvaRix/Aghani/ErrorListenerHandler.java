/*
 * Relays metadata results for one item to Audio119300. A successful load shows its track info, and
 * a bad-HTML or bad-URL error stores the URL in lastBadHtml.
 */
package com.BelvaRix.Aghani;

final class ErrorListenerHandler implements AudioErrorListener {
    final Audio119300 activity;
    final AudioItem item;

    ErrorListenerHandler(Audio119300 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(StreamMetadata info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String deviceUrl, int reason) {
        // Error reasons other than the two listed are ignored and leave lastBadHtml unchanged.
        switch (reason) {
            case MetadataFetchTask.ERROR_BAD_HTML:
            case MetadataFetchTask.ERROR_BAD_URL:
                activity.lastBadHtml = deviceUrl;
                break;
            default:
                break;
        }
    }
}
