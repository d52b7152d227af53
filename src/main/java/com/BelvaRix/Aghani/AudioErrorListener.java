package com.BelvaRix.Aghani;

/**
 * The name some screens give the listener of a MetadataFetchTask: the same callbacks as
 * TrackLoadListener3.
 */
interface AudioErrorListener extends TrackLoadListener3
{
}
