package com.BelvaRix.Aghani;

import android.widget.SeekBar;

/**
 * Seeks the service when the user drags Audio68031's seek bar.
 */
final class Audio68031SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final Audio68031 activity;

	Audio68031SeekBarListener(Audio68031 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
		// Only drags act: the progress updater's own setProgress arrives with fromUser false.
		if (fromUser && activity.audioService != null) {
			// The service seeks only while it plays this playlist; the time follows the drag
			// either way.
			if (activity.isPlayingPlaylist()) {
				activity.audioService.seekTo(position);
			}
			activity.setCurrentTime(TimeFormatter.format(position));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}
}
