/*
 * Forwards one item's stream callbacks to an Audio119302 activity. Metadata goes to showStreamInfo
 * with that item, and a bad-HTML or bad-URL error stores its source in lastErrorSource.
 */
package com.BelvaRix.Aghani;

final class Audio119302ErrorListener implements AudioErrorListener {
	final Audio119302 audio;
	final AudioItem item;

	Audio119302ErrorListener(final Audio119302 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata track) {
		audio.showStreamInfo(item, track);
	}

	@Override
	public final void onError(final String source, final int code) {
		switch (code) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_BAD_URL:
				audio.lastErrorSource = source;
				break;
			// Any other code is dropped.
			default:
				break;
		}
	}
}
