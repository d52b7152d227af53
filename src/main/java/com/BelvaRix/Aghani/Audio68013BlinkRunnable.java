/*
 * Makes the owning Audio68013's current-time view blink: each run shows or hides it according to
 * the shared blinkVisible flag.
 */
package com.BelvaRix.Aghani;

import android.view.View;

final class Audio68013BlinkRunnable implements Runnable { final Audio68013 activity;

	Audio68013BlinkRunnable(Audio68013 activity) {
		this.activity = activity;
	}

	public final void run() {
		if (this.activity.timeCurrentView != null) {

			// Toggle the current time view so that it blinks

			if (this.activity.blinkVisible) { this.activity.timeCurrentView.setVisibility(View.VISIBLE); }
			else { this.activity.timeCurrentView.setVisibility(View.INVISIBLE); }

			// The flag is flipped after it is applied, so successive runs alternate between
			// visible and invisible.
			this.activity.blinkVisible = this.activity.blinkVisible ? false : true;
		}
	}

}
