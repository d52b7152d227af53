/*
 * Lets the user drag the Audio68010 seek bar to move playback and updates the time label as the
 * thumb moves. Touch start and stop are ignored.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener {
    SeekBarListener2(Audio68010 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Progress set from code, such as by the once-a-second updater, arrives with fromUser
        // false and is ignored here, so it never triggers a seek.
        if (fromUser && (this.owner.audioService != null)) {
            if (this.owner.isPlayingPlaylist()) {
                this.owner.audioService.seekTo(progress);
            }
            // The label follows the drag even when isPlayingPlaylist is false and no seek happens.
            this.owner
                    .setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // ignore
    }

    final Audio68010 owner;
}
