package com.BelvaRix.Aghani;

import android.view.View;

/**
 * Each run flips the time view's visibility, so repeated posting makes it blink.
 */
final class Audio119302CursorBlinkTask implements Runnable {
	final Audio119302 audio;

	Audio119302CursorBlinkTask(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			// blinkVisible is the blink phase: shown when true, then inverted. A null
			// view leaves it unchanged.
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.blinkVisible = !audio.blinkVisible;
		}

	}
}
