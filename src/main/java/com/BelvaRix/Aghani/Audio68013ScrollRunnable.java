/*
 * Scrolls the given ScrollView to Audio68013's saved trackInfoScrollY offset, putting the
 * track-info view back at its saved vertical position.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class Audio68013ScrollRunnable implements Runnable { final Audio68013 activity; final ScrollView scrollView;

	Audio68013ScrollRunnable(Audio68013 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
	}
	
}
