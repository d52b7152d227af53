/*
 * Track-load callback bound to one player and one track: on success it hands that track and the
 * loaded metadata to showTrackInfo, and on error it keeps the failing url on the player.
 */
package com.BelvaRix.Aghani;

final class PlayTrackErrorListener implements TrackLoadListener3 {
    final Audio68011 player;
    final AudioItem track;
    
    PlayTrackErrorListener(Audio68011 audio, AudioItem item) {
        this.player = audio;
        this.track = item;
    }
    
    @Override
    public final void onLoaded(StreamMetadata metadata) {
        this.player.showTrackInfo(this.track, metadata);
    }
    
    @Override
    public final void onError(String url, int errorCode) {
        // Both codes record the failing url in lastBadHtml; all other codes are
        // ignored.
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_HTML:
                this.player.lastBadHtml = url;
                break;
            case MetadataFetchTask.ERROR_BAD_URL:
                this.player.lastBadHtml = url;
                break;
        }
    }
}
