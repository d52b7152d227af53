package com.BelvaRix.Aghani;

/**
 * Moves Audio68031's seek bar and current time with the playing track, once a second while the
 * service plays.
 */
final class Audio68031ProgressUpdater implements Runnable {
	final Audio68031 activity;

	Audio68031ProgressUpdater(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			// -1 means no position yet; the time then shows "0:00".
			if (position != -1) {
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(TimeFormatter.format(position));
			} else {
				activity.seekBar.setProgress(0);
				activity.setCurrentTime("0:00");
			}
			if (activity.audioService.isPlaying()) {
				activity.seekBar.postDelayed(activity.progressUpdater, 1000);
			}
		}
	}
}
