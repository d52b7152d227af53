/*
 * Only user drags act: they seek the service when isPlayingPlaylist is true and update the label
 * either way. Progress uses the same units as getPosition, which ProgressUpdateRunnable writes
 * into the bar.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    final Audio119300 player;

    SeekBarChangeHandler(Audio119300 activity) {
        player = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && player.audioService != null) {
            if (player.isPlayingPlaylist()) {
                player.audioService.seekTo(progress);
            }
            player.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
