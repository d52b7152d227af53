package com.BelvaRix.Aghani;

/**
 * One entry of the audio cache: where the track's file lies, the playback position kept for it,
 * its state, and whether it plays from the cached file (set when a download completes).
 */
public class CacheItem {
	String filePath = "";
	int progress;
	CacheState status = CacheState.NONE;
	boolean autoPlay;

	static CacheItem empty() {
		return new CacheItem();
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public CacheState getStatus() {
		return status;
	}
}
