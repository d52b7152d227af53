/*
 * Removes dialog 3 from the activity and then shows a long toast saying the track info could not
 * be obtained.
 */
package com.BelvaRix.Aghani;

import android.widget.Toast;

final class Audio119302TrackInfoErrorTask implements Runnable {
	final Audio119302 audio;

	Audio119302TrackInfoErrorTask(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
