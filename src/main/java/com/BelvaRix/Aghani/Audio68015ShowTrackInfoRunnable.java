/*
 * Shows Audio68015's track info dialog without fetched details. It removes the progress dialog and
 * clears the info task and pending item. It then fills only the title and path from the item.
 */
package com.BelvaRix.Aghani;

final class Audio68015ShowTrackInfoRunnable implements Runnable { final Audio68015 activity; final AudioItem item;

	Audio68015ShowTrackInfoRunnable(Audio68015 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss busy dialog

		this.activity.removeDialog(Audio68015.PROGRESS_DIALOG_TRACK);
		Audio68015.clearInfoTask(this.activity);

		// Clear what we were doing

		Audio68015.clearPendingItem(this.activity);

		// Setup track info data

		this.activity.trackInfoTitle = this.item.getTitle();
		// The other fields are set to empty strings so that nothing is left over from an earlier
		// item.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoPath = this.item.getPath();
		Audio68015.clearTrackInfoScrollY(this.activity);

		this.activity.showingTrackInfo = true;

		// Show results
		this.activity.showDialog(Audio68015.DIALOG_TRACK_INFO);
	}

}
