/*
 * Receives fetched track details for one AudioItem and shows them in Audio68013's track info
 * dialog. It removes the progress dialog, fills the activity's trackInfo fields and resets the
 * scroll offset. It then sets showingTrackInfo and opens the dialog.
 */
package com.BelvaRix.Aghani;

final class Audio68013TrackInfoCallback implements TrackInfoListener2 {
 final Audio68013 activity; final AudioItem item;

	Audio68013TrackInfoCallback(Audio68013 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismiss busy dialog

		this.activity.removeDialog(Audio68013.PROGRESS_DIALOG_TRACK);
		Audio68013.clearInfoTask(this.activity);

		// NOTE: TrackInfo might be null

		// Setup track info data
		this.activity.trackInfoTitle = this.item.getTitle();

		// A null result leaves artist, album and year as empty strings rather than null. Title and
		// description still come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";

		this.activity.trackInfoDescription = this.item.getDescription();

		Audio68013.clearTrackInfoScrollY(this.activity);

		this.activity.showingTrackInfo = true;

		// Clear what we were doing

		Audio68013.clearPendingItem(this.activity);

		this.activity.showDialog(Audio68013.DIALOG_TRACK_INFO);
	}

}
