/*
 * Turns user drags on the seek bar into seeks and time-text updates; progress set by code is
 * ignored.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SecondarySeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    final Audio68022 audio;

    SecondarySeekBarChangeHandler(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress calls from the progress updater arrive with fromUser false, so they never
        // trigger a seek.
        if (fromUser && this.audio.audioService != null) {
            // The service seeks only when this activity's playlist is the one playing; the time
            // text follows the thumb either way.
            if (this.audio.isPlayingThisPlaylist()) {
                this.audio.audioService.seekTo(progress);
            }
            this.audio.setCurrentTime(Audio68022.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
