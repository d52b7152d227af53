package com.BelvaRix.Aghani;

/**
 * Order in which a playlist plays its tracks.
 */
public enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
