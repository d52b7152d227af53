package com.BelvaRix.Aghani;

/**
 * Takes the metadata that a MetadataFetchTask read for a live stream of Audio68031 and shows it
 * with the stream's item.
 */
final class StreamMetadataListener implements TrackLoadListener3 {
	final Audio68031 activity;
	final AudioItem item;

	StreamMetadataListener(Audio68031 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		activity.applyTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String source, int code) {
		// A stream whose page is no URL or no status page is not fetched again; a failed read is.
		switch (code) {
		case MetadataFetchTask.ERROR_BAD_HTML:
		case MetadataFetchTask.ERROR_BAD_URL:
			activity.lastBadHtml = source;
			break;
		default:
			break;
		}
	}
}
