/*
 * Cancels the activity's running track info task when the dialog is cancelled, then clears the
 * stored item and task and removes dialog 3; nothing happens when no task is set.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class Audio119302InfoTaskCancelListener implements DialogInterface.OnCancelListener {
	final Audio119302 audio;

	Audio119302InfoTaskCancelListener(final Audio119302 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.clearTrackInfoItem();
			audio.clearTrackInfoTask();
			audio.removeDialog(3);
		}

	}
}
