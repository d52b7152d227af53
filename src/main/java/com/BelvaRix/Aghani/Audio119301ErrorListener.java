/*
 * Routes one item's fetch callbacks to an Audio119301 activity. Metadata is passed to
 * postTrackInfo with that item, and a bad-HTML or bad-URL error records its source in lastBadHtml.
 */
package com.BelvaRix.Aghani;

final class Audio119301ErrorListener implements AudioErrorListener {
	final Audio119301 audio;
	final AudioItem item;

	Audio119301ErrorListener(final Audio119301 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata track) {
		audio.postTrackInfo(item, track);
	}

	@Override
	public final void onError(final String source, final int code) {
		switch (code) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_BAD_URL:
				audio.lastBadHtml = source;
				break;
			// Any other error code is ignored.
			default:
				break;
		}
	}
}
