/*
 * Turns a track-info lookup result for one item into the info dialog of an Audio119302 activity.
 * It closes dialog 3, clears the pending task, fills the title, detail and path fields, and then
 * opens dialog 2.
 */
package com.BelvaRix.Aghani;

final class Audio119302InfoListener implements TrackInfoListener2 {
	final Audio119302 audio;
	final AudioItem item;

	Audio119302InfoListener(final Audio119302 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.getTitle();
		// A null result blanks artist, album and year to empty strings rather than leaving nulls.
		// Title and path still come from the item, so the dialog shows those either way.
		if (info != null) {
			audio.trackInfoArtist = info.getArtist();
			audio.trackInfoAlbum = info.getAlbum();
			audio.trackInfoYear = info.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		// Every field is assigned before clearTrackInfoScrollY and showDialog run.
		audio.trackInfoPath = item.getPath();
		audio.clearTrackInfoScrollY();
		audio.showingTrackInfo = true;
		// The pending item is cleared before the dialog opens.
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
