package com.BelvaRix.Aghani;

/**
 * Shows dialog 2 without fetched details. Only title and description come from the item, and every other
 * field is emptied.
 */
final class Audio68013ShowTrackInfoRunnable implements Runnable { final Audio68013 activity; final AudioItem item;

	Audio68013ShowTrackInfoRunnable(Audio68013 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss busy dialog

		this.activity.removeDialog(Audio68013.PROGRESS_DIALOG_TRACK);
		Audio68013.clearInfoTask(this.activity);

		// Clear what we were doing

		Audio68013.clearPendingItem(this.activity);

		// Setup track info data

		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.getDescription();
		Audio68013.clearTrackInfoScrollY(this.activity);

		this.activity.showingTrackInfo = true;

		// Show results
		this.activity.showDialog(Audio68013.DIALOG_TRACK_INFO);
	}

}
