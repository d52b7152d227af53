/*
 * Shows the info dialog for one item on an Audio119301 activity with only the title and
 * description filled. It drops dialog 3 and any pending task and item, blanks the other fields and
 * resets the scroll to 0.
 */
package com.BelvaRix.Aghani;

final class PlaybackStartTask implements Runnable {
	final Audio119301 audio;
	final AudioItem item;

	PlaybackStartTask(final Audio119301 activity, final AudioItem audioItem) {
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
