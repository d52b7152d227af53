package com.BelvaRix.Aghani;

/**
 * Receives the result of a MetadataFetchTask on the UI thread: onError first when the fetch
 * failed, then onLoaded with the stream's metadata. The screens' listeners call the two callbacks
 * by several names; each name hands on to the next, so a listener overrides the one it uses.
 */
interface TrackLoadListener3
{
   default void onLoaded(StreamMetadata metadata) { onMetadata(metadata); }

   default void onMetadata(StreamMetadata metadata) { onTrackLoaded(metadata); }

   default void onTrackLoaded(StreamMetadata metadata) { onInfoLoaded(metadata); }

   default void onInfoLoaded(StreamMetadata metadata) { onItemReady(metadata); }

   default void onItemReady(StreamMetadata metadata) { }

   default void onError(String source, int code) { onLoadError(source, code); }

   default void onLoadError(String source, int code) { }
}
