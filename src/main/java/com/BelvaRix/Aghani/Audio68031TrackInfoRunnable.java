package com.BelvaRix.Aghani;

/**
 * Shows the track info dialog of Audio68031 for a live stream, with its metadata.
 */
final class Audio68031TrackInfoRunnable implements Runnable {
	final Audio68031 activity;
	final AudioItem item;
	final StreamMetadata metadata;

	Audio68031TrackInfoRunnable(Audio68031 activity, AudioItem item, StreamMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.fillStreamTrackInfo(item, metadata);
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
