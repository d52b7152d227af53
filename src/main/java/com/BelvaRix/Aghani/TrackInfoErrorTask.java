/*
 * Removes dialog 3 from an Audio119301 activity and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio119301 audio;

	TrackInfoErrorTask(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
