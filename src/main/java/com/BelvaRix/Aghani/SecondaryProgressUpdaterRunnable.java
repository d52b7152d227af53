/*
 * Runs the same update cycle for Audio68022: it reads the position, updates the seek bar and time
 * text, and re-posts progressUpdater every 1000 ms while playing.
 */
package com.BelvaRix.Aghani;

final class SecondaryProgressUpdaterRunnable implements Runnable {
    final Audio68022 audio;

    SecondaryProgressUpdaterRunnable(Audio68022 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService == null) return;
        if (this.audio.seekBar != null) {
            int pos = this.audio.audioService.getCurrentPosition();

            // On -1 the bar gets -1 and the text "0:00"; other positions are formatted by
            // Audio68022.formatTime.
            if (pos != -1) {
                this.audio.seekBar.setProgress(pos);
                this.audio.setCurrentTime(Audio68022.formatTime(pos));
            } else {
                this.audio.seekBar.setProgress(pos);
                this.audio.setCurrentTime("0:00");
            }

            // Posting through the seek bar runs the next update on its UI thread; nothing is
            // posted when the service is not playing.
            if (this.audio.audioService.isPlaying()) {
                this.audio.seekBar.postDelayed(this.audio.progressUpdater, 1000);
            }
        } else {
            Audio68022.isPositionLoggingEnabled();
        }
    }
}
