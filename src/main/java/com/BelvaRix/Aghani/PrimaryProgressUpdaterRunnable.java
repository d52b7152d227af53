/*
 * Updates the seek bar and time text from the audio service's position and, while playing, posts
 * seekBarUpdater again after 1000 ms; with no service it does nothing.
 */
package com.BelvaRix.Aghani;

final class PrimaryProgressUpdaterRunnable implements Runnable {
    final Audio68021 audio;

    PrimaryProgressUpdaterRunnable(Audio68021 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (this.audio.audioService == null) return;
        if (this.audio.seekBar != null) {
            int pos = this.audio.audioService.getCurrentPosition();

            // A position of -1 still goes to setProgress, but the text shows "0:00" instead of a
            // formatted -1.
            if (pos != -1) {
                this.audio.seekBar.setProgress(pos);
                this.audio.setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                this.audio.seekBar.setProgress(pos);
                this.audio.setCurrentTimeText("0:00");
            }

            // Rescheduling stops once the service is not playing, so the bar stays where it is
            // until something posts it again.
            if (this.audio.audioService.isPlaying()) {
                this.audio.seekBar.postDelayed(this.audio.seekBarUpdater, 1000);
            }
        } else {
            Audio68021.isPositionLoggingEnabled();
        }
    }
}
