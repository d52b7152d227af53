/*
 * Turns user drags of Audio68015's seek bar into seeks. The progress is a position in
 * milliseconds, and it is sent to the audio service only while the service plays this activity's
 * playlist.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class Audio68015SeekBarListener implements SeekBar.OnSeekBarChangeListener { final Audio68015 activity;

	Audio68015SeekBarListener(Audio68015 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean manuallyChanged) {
		// Changes made by code, such as the progress runnable's updates, are ignored so they don't
		// cause seeks.
		if (manuallyChanged) {
			if (this.activity.audioService != null) {
				if (this.activity.isServicePlayingPlaylist()) {
					this.activity.audioService.seekTo(progress);
				}
				this.activity.setCurrentTime(Audio68015.timeFromMilliseconds(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {

	}
	
}
