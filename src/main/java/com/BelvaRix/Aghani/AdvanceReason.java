package com.BelvaRix.Aghani;

/**
 * Why a playlist moves to its next track: a user's request (MANUAL) or the end of the current
 * track (AUTOMATIC), which repeats a track when the repeat mode is ONE_TRACK.
 */
public enum AdvanceReason {
	MANUAL, AUTOMATIC
}
