/*
 * Refreshes Audio68013's seek bar and current-time text from the audio service's playback
 * position. It then posts itself again one second later while playback continues.
 */
package com.BelvaRix.Aghani;

final class Audio68013ProgressRunnable implements Runnable { final Audio68013 activity;

	Audio68013ProgressRunnable(Audio68013 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (this.activity.audioService != null) {
			if (this.activity.seekBar != null) {
				final int position = this.activity.audioService.getPosition(); // In milliseconds
				// A position of -1 is shown as 0:00 instead of being formatted.
				if (position != -1) {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime(Audio68013.formatTime(position));
				}
				else {
					this.activity.seekBar.setProgress(position);
					this.activity.setCurrentTime("0:00");
				}

				// Once playback is not running, no new post is made, so the updates stop until
				// something posts the runnable again.
				if (this.activity.audioService.isPlaying()) {
					this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L); // Refresh once per second
				}
			}
			else {
				Audio68013.isPositionLoggingEnabled();
			}
		}
	}

}
