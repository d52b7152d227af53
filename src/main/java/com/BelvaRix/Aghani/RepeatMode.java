package com.BelvaRix.Aghani;

/**
 * Repeat setting of a playlist: none, the current track, or the whole list.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
