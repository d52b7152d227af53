/*
 * Opens the info dialog for one item on an Audio119302 activity without fetched details. It closes
 * dialog 3, clears the pending task and item, sets the title and path, blanks the other fields and
 * resets the scroll.
 */
package com.BelvaRix.Aghani;

final class Audio119302PlaybackStartTask implements Runnable {
	final Audio119302 audio;
	final AudioItem item;

	Audio119302PlaybackStartTask(final Audio119302 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoPath = item.getPath();
		audio.clearTrackInfoScrollY();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
