package com.BelvaRix.Aghani;

/**
 * Shows the track info dialog of Audio68031 from the item alone, when its file could not be read:
 * title and description, nothing else.
 */
final class Audio68031TrackInfoErrorRunnable implements Runnable {
	final Audio68031 activity;
	final AudioItem item;

	Audio68031TrackInfoErrorRunnable(Audio68031 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
