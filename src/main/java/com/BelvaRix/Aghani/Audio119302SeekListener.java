/*
 * Applies user drags of an Audio119302 seek bar. With a service bound, it seeks only while a
 * playlist is playing, but updates the shown time either way. Progress changes not made by the
 * user are ignored.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class Audio119302SeekListener implements SeekBar.OnSeekBarChangeListener {
	final Audio119302 audio;

	Audio119302SeekListener(Audio119302 activity) {
		super();
		this.audio = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			audio.setCurrentTime(Audio119302.formatTime(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seek) {
	}
}
