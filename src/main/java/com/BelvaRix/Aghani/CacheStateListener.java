package com.BelvaRix.Aghani;

/**
 * Told whenever the state of a cache entry changes.
 */
public interface CacheStateListener {
	void onCacheStateChanged(String fromUri, CacheState status);
}
