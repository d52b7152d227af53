package com.BelvaRix.Aghani;

/**
 * How a built playlist gets its tracks.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
