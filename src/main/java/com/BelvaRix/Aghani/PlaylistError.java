package com.BelvaRix.Aghani;

/**
 * The ways a PlaylistManager job can fail.
 */
public enum PlaylistError {
	ERROR_SAVING, ERROR_LOADING, ERROR_EXPANDING
}
