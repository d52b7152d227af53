/*
 * Scrolls the given ScrollView to the activity's trackInfoScrollY offset, with x fixed at 0, when
 * the runnable is run.
 */
package com.BelvaRix.Aghani;

import android.widget.ScrollView;

final class Audio119302ScrollTask implements Runnable {
	final Audio119302 audio;
	final ScrollView scroll;

	Audio119302ScrollTask(final Audio119302 activity, final ScrollView view) {
		super();
		audio = activity;
		scroll = view;
	}

	@Override
	public final void run() {
		scroll.scrollTo(0, audio.trackInfoScrollY);
	}
}
