package com.BelvaRix.Aghani;

/**
 * The cache settings that the screens' cache tasks read. The app has no settings screen, so they
 * hold their defaults.
 */
final class CacheSettings {
	/** Cached tracks stay marked for playing from the cache (where their file is there). */
	private static final boolean KEEP_PLAYLIST_CACHED = true;
	/** Tracks left queued for the cache get their download started again. */
	private static final boolean LOAD_QUEUED_FILES = true;

	private CacheSettings() {
	}

	static boolean keepPlaylistCached() {
		return KEEP_PLAYLIST_CACHED;
	}

	static boolean loadQueuedFiles() {
		return LOAD_QUEUED_FILES;
	}
}
