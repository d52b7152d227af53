/*
 * Seek bar listener for Audio68013 that ignores programmatic changes and acts only while the
 * player holds an audio service.
 */
package com.BelvaRix.Aghani;

import android.widget.SeekBar;

final class SecondarySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio68013 player;
    
    SecondarySeekBarListener(Audio68013 audio) {
        this.player = audio;
    }
    
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && this.player.audioService != null) {
            // Playback moves only when the service is playing this player's playlist; the
            // formatted time label updates regardless.
            if (this.player.isServicePlayingPlaylist()) {
                this.player.audioService.seekTo(progress);
            }
            this.player.setCurrentTime(Audio68013.formatTime(progress));
        }
    }
    
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }
    
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
