package com.BelvaRix.Aghani;

/**
 * State of one cache entry: its download (QUEUED to DOWNLOADED, CANCELLED or ERROR), READY when
 * the cached file was found again, and the playback states the screens mirror into it.
 */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
}
