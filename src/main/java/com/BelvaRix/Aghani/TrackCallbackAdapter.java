/*
 * Relays the metadata fetch result for one track to the player. Loaded metadata goes to
 * showTrackInfo together with the track given at construction. Errors only record the html.
 */
package com.BelvaRix.Aghani;

final class TrackCallbackAdapter implements AudioErrorListener
{

    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep html in lastHtml. Every other code leaves the player untouched.
        switch(code)
        {
        case MetadataFetchTask.ERROR_BAD_HTML:
        case MetadataFetchTask.ERROR_BAD_URL:
            player.lastHtml = html;
            break;
        default:
            break;
        }
    }

    public final void onTrackLoaded(StreamMetadata metadata)
    {
        // Uses the track captured at construction, not whatever the player is showing now.
        player.showTrackInfo(track, metadata);
    }

	final Audio68016 player;
    final AudioItem track;

    TrackCallbackAdapter(Audio68016 audio68016, AudioItem item)
    {
        player = audio68016;
        track = item;
    }
}
