package com.BelvaRix.Aghani;

final class ProgressUpdateRunnableAlt implements Runnable {
    ProgressUpdateRunnableAlt(Audio68010 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Without a service nothing happens and nothing is reposted.
        if (this.owner.audioService != null) {
            // Without a seek bar it stops without reposting.
            if (this.owner.seekBar == null) {
                return;
            } else {
                int position = this.owner.audioService.getCurrentPosition();
                // A position of -1 still goes to the bar, but the label shows "0:00".
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTime("0:00");
                }
                // keep updating once a second while playing
                if (this.owner.audioService.isPlaying())
                    this.owner.seekBar.postDelayed(this.owner.progressUpdater,
                            1000);
                // Reaching here while not playing ends the once-a-second chain; it resumes only
                // when progressUpdater is posted again.
                return;
            }
        }
    }

    final Audio68010 owner;
}
