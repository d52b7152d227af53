package com.BelvaRix.Aghani;

import android.widget.ScrollView;

/**
 * Scrolls Audio68031's track info dialog to its saved offset, once the dialog is laid out.
 */
final class TrackInfoScrollRunnable implements Runnable {
	final Audio68031 activity;
	final ScrollView scrollView;

	TrackInfoScrollRunnable(Audio68031 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
