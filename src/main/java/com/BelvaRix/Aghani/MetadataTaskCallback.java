package com.BelvaRix.Aghani;

/**
 * Receives a live stream's metadata and hands it, with the item it was fetched for, to the
 * player. Error codes -3 and -1 keep the failing URI in lastHtml, so it is not fetched again.
 */
final class MetadataTaskCallback implements TrackLoadListener3 {
    final Audio68018 player;
    final AudioItem track;

    MetadataTaskCallback(Audio68018 audio68018, AudioItem item)
    {
        player = audio68018;
        track = item;
    }

    public final void onTrackLoaded(StreamMetadata metadata)
    {
        player.showTrackInfo(track, metadata);
    }

    public final void onLoadError(String uri, int code)
    {
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_HTML:
        case MetadataFetchTask.ERROR_BAD_URL:
            player.lastHtml = uri;
            break;
        }
    }
}
