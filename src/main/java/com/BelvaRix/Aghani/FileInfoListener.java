package com.BelvaRix.Aghani;

/**
 * Takes the tags that a MetadataLoadTask or FileInfoTask read from one of Audio68031's tracks and
 * shows them in the track info dialog.
 */
final class FileInfoListener implements TrackInfoListener2 {
	final Audio68031 activity;
	final AudioItem item;

	FileInfoListener(Audio68031 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// The lookup is over: nothing is left to cancel or to restart after a state save.
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		// Without tags, artist, album and year stay empty.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
