/*
 * Scrolls the given ScrollView to x 0 and the stored trackInfoScrollY offset, which is read when
 * the task runs rather than when it is created.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
	final Audio119301 audio;
	final ScrollView scroll;

	ScrollToPositionTask(final Audio119301 activity, final ScrollView view) {
		super();
		audio = activity;
		scroll = view;
	}

	@Override
	public final void run() {
		scroll.scrollTo(0, audio.trackInfoScrollY);
	}
}
