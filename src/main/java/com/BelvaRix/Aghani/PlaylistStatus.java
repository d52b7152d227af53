package com.BelvaRix.Aghani;

/**
 * The last state a PlaylistManager reports for its LOAD, EXPAND and SAVE work; kept by name in the
 * manager's preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
