/*
 * Passes the result of a metadata fetch for one AudioItem to Audio68015.showTrackInfoFor. On
 * failure it may keep the rejected content in lastBadHtml.
 */
package com.BelvaRix.Aghani;

final class Audio68015TrackListener implements AudioErrorListener { final Audio68015 activity; final AudioItem item;

	Audio68015TrackListener(Audio68015 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata result) {
		Audio68015.showTrackInfoFor(this.activity, this.item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only the bad-HTML and bad-URL codes store the content; every other code is ignored.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_BAD_HTML:
			case MetadataFetchTask.ERROR_BAD_URL: {
				// Remember the content that could not be used
				this.activity.lastBadHtml = html;
			} break;
			default:
				break;
		}
	}

}
