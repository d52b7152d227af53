/*
 * Refreshes the Audio119299 seek bar and time label from the service's playback position, and
 * reposts the activity's progressRunnable every second while playback runs.
 */
package com.BelvaRix.Aghani;

final class ProgressUpdater implements Runnable {
    final Audio119299 activity;

    ProgressUpdater(Audio119299 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.audioService != null) {
            if (this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // -1 means no position: the bar is still set to -1 and the label reads 0:00; any
                // other position goes through TimeFormatter.
                if (position != -1) {
                    this.activity.seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    this.activity.setCurrentTime(time);
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime("0:00");
                }

                // Keep updating once a second while playback runs.
                if (this.activity.audioService.isPlaying()) {
                    // Once isPlaying returns false no further post is made, so the updates stop
                    // until something posts progressRunnable again.
                    this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
                }
            }
        }
    }
}
