package com.BelvaRix.Aghani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache, read through the context that AudioCacheService hands it.
 */
final class NetworkUtil {
	static Context context;

	private NetworkUtil() {
	}

	/** True when the device has a connected network. */
	static boolean isAvailable() {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
