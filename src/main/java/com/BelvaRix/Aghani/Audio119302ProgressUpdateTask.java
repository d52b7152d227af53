/*
 * Copies the audio service position into an Audio119302 seek bar and time label. Nothing happens
 * without a service, and without a seek bar only getClassName is called.
 */
package com.BelvaRix.Aghani;

final class Audio119302ProgressUpdateTask implements Runnable {
	final Audio119302 audio;

	Audio119302ProgressUpdateTask(final Audio119302 activity) {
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
					audio.setCurrentTime(Audio119302.formatTime(time));
				} else {
					audio.seekBar.setProgress(time);
					audio.setCurrentTime("0:00");
				}

				// When playback is no longer playing, no repost is made, so the one-second refresh
				// loop stops there.
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
				}
			} else {
				Audio119302.getClassName();
			}
		}
    }
}
