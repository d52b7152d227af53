/*
 * Copies the service's playback position into the seek bar and time label. It reposts
 * activity.progressUpdater after 1000 ms only while the service is playing. A pause, a stop or a
 * null service or seek bar ends the chain.
 */
package com.BelvaRix.Aghani;

final class ProgressUpdateRunnable implements Runnable {
    final Audio119300 activity;

    ProgressUpdateRunnable(Audio119300 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                int pos = activity.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the label shows "0:00"
                // instead of formatting it.
                if (pos != -1) {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTime("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
    }
}
