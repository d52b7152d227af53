package com.BelvaRix.Aghani;

/**
 * Shows an item's stream info dialog, then hands the item's address to isDifferentHtmlFor.
 */
final class PlayTrackTask implements Runnable {
	final Audio119302 audio;
	final AudioItem item;
	final StreamMetadata track;

	PlayTrackTask(final Audio119302 activity, final AudioItem audioItem, final StreamMetadata trackMeta) {
		super();
		audio = activity;
		item = audioItem;
		track = trackMeta;
	}

	@Override
	public final void run() {
	    audio.removeDialog(3);
	    // The dialog is set up before playback starts.
	    audio.setTrackInfo(item, track);
	    audio.clearTrackInfoScrollY();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	    audio.isDifferentHtmlFor(item.getHash());
	}
}
