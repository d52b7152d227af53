package com.BelvaRix.Aghani;

/**
 * The audio cache: one entry per track URI, with the file it is cached in, the position kept for
 * it, its state and its autoplay flag.
 */
public interface CacheStore {
	CacheItem getItem(String fromUri);
	boolean hasItem(String fromUri);
	String getCacheDirectory();
	void setListener(CacheStateListener listener);
	void setProgress(String fromUri, int progress);
	void setItem(String fromUri, int progress, CacheState status);
	void setStatus(String fromUri, CacheState status);
	void setFilePath(String fromUri, String filePath);
	void setAutoPlay(String fromUri, boolean autoplay);
	/** True when the entry plays from its cached file. */
	boolean isCached(String fromUri);
	CacheState getStatus(String fromUri);
	String getFilePath(String fromUri);
	/** Name of the file the URI is cached under. */
	String getFileName(String fromUri);
	/** Path in the cache directory that a download of the URI is written to. */
	String getTempPath(String fromUri);
}
