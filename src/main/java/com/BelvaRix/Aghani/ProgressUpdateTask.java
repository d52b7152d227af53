/*
 * Copies the audio service position into an Audio119301 seek bar and time label, then posts
 * progressUpdater again after 1000 ms while the service is playing. Without a service or a seek
 * bar, nothing happens.
 */
package com.BelvaRix.Aghani;

final class ProgressUpdateTask implements Runnable {
	final Audio119301 audio;

	ProgressUpdateTask(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				final int time = audio.audioService.getPosition();
				// A time of -1 shows "0:00" instead of a formatted time.
				if (time != -1) {
					audio.seekBar.setProgress(time);
					audio.setCurrentTime(TimeFormatter.format(time));
				} else {
					audio.seekBar.setProgress(time);
					audio.setCurrentTime("0:00");
				}

				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			}
		}
    }
}
