/*
 * Seek bar listener that reacts only to user drags, and only while the player has an audio
 * service.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class PlaybackSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68011 player;
    
    PlaybackSeekBarListener(Audio68011 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.player.audioService != null) {
            if (this.player.isPlayingPlaylist()) {
                // The service seeks only when it is playing this player's playlist; the time label
                // below follows the drag in either case.
                this.player.audioService.seekTo(progress);
            }
            this.player.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
