/*
 * On cancel, aborts any pending track-info task with cancel(true), clears the pending item and
 * task, and removes dialog 3. If no task is pending, it does nothing.
 */
package com.BelvaRix.Aghani;

import android.content.DialogInterface;

final class CacheDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio119301 audio;

	CacheDialogCancelListener(final Audio119301 activity) {
		super();
		audio = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (audio.trackInfoTask != null) {
			audio.trackInfoTask.cancel(true);
			audio.trackInfoItem = null;
			audio.trackInfoTask = null;
			audio.removeDialog(3);
		}

	}
}
