package com.BelvaRix.Aghani;

/**
 * Fills the track-info fields from looked-up metadata and opens the info dialog.
 */
final class Audio119301InfoListener implements TrackInfoListener2 {
	final Audio119301 audio;
	final AudioItem item;

	Audio119301InfoListener(final Audio119301 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.getTitle();
		// Null info leaves artist, album and year blank instead of keeping the previous track's
		// values.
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
		// Every field is assigned before the scroll offset is reset and showDialog runs.
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// The pending item is cleared before the dialog opens.
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
