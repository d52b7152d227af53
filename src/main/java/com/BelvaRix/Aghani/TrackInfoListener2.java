package com.BelvaRix.Aghani;

/**
 * Receives the tags that MetadataLoadTask or FileInfoTask read from a track, on the UI thread.
 * The screens' listeners name the callback in several ways; each name hands on to the next, so a
 * listener overrides the one it uses.
 */
interface TrackInfoListener2
{
   default void onTrackInfo(TrackInfo info) { onTrackInfoLoaded(info); }

   default void onTrackInfoLoaded(TrackInfo info) { onInfoLoaded(info); }

   default void onInfoLoaded(TrackInfo info) { onMetadataLoaded(info); }

   default void onMetadataLoaded(TrackInfo info) { }
}
