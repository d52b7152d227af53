package com.BelvaRix.Aghani;

/**
 * The kind of a track, as the track types array names it: a file in the assets under the
 * playlist folder, a remote file, a live stream, or a remote list that expands into tracks.
 */
public enum StreamDescriptor {
	ASSET, REMOTE, STREAM, PLAYLIST;

	/** Reads a track type entry ("asset", "remote", "stream" or "playlist"); anything else is an asset. */
	static StreamDescriptor parse(String type) {
		if (type != null) {
			for (StreamDescriptor descriptor : values()) {
				if (descriptor.name().equalsIgnoreCase(type.trim())) {
					return descriptor;
				}
			}
		}
		return ASSET;
	}

	public boolean isLive() {
		return this == STREAM;
	}

	public boolean isLiveStream() {
		return isLive();
	}

	public boolean isStream() {
		return isLive();
	}

	/** True for a track that plays from the app's own files, with nothing to download. */
	public boolean isLocal() {
		return this == ASSET;
	}

	public boolean isAvailable() {
		return isLocal();
	}

	public boolean isComplete() {
		return isLocal();
	}

	public boolean isCached() {
		return isLocal();
	}

	/** True for an entry that is fetched and replaced by the tracks it lists. */
	public boolean isExpandable() {
		return this == PLAYLIST;
	}
}
