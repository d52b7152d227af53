package com.BelvaRix.Aghani;

final class Audio68015PlayRunnable implements Runnable { final Audio68015 activity; final AudioItem item; final StreamMetadata result;

	Audio68015PlayRunnable(Audio68015 activity, AudioItem item, StreamMetadata result) {
		this.activity = activity;
		this.item = item;
		this.result = result;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio68015.PROGRESS_DIALOG_TRACK);

		Audio68015.setTrackInfo(this.activity, this.item, this.result);

		Audio68015.clearTrackInfoScrollY(this.activity);

		// Set before dialog 2 opens so the dismiss listeners can clear it. isHtmlChangedFor runs after,
		// with the item id.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio68015.DIALOG_TRACK_INFO);

		Audio68015.isHtmlChangedFor(this.activity, this.item.getId());
	}

}
