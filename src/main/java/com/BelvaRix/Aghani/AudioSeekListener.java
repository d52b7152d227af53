/*
 * Turns user drags of an Audio119301 seek bar into seeks. seekTo is called only when a service is
 * bound and a playlist is playing, while the time label follows every user drag made with a bound
 * service.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio119301 audio;

	AudioSeekListener(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			audio.setCurrentTime(TimeFormatter.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seek) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seek) {
	}
}
