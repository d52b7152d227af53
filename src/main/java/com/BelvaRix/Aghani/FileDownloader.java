package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, and tells how it goes with the
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts (each with FROM_URI, TO_PATH and
 * AUTOPLAY). The body goes to a ".part" file that becomes TO_PATH only once complete. Without
 * OVERWRITE, a file already at TO_PATH is kept and reported DOWNLOADED. A response of one of the
 * UNACCEPTABLE_MIME_TYPES is an error. The CANCEL action stops the download of its FROM_URI while
 * it runs. A request for a FROM_URI that is already queued or in flight is not queued again.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.BelvaRix.Aghani.FileDownloader.action.CANCEL";

	private volatile String currentUri;
	private volatile boolean cancelRequested;
	private final Set<String> pending = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL acts here, on the main thread, while the worker is busy; it is still queued so
		// the service stops once its queue is done, and onHandleIntent skips it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
			if (from != null && from.equals(currentUri))
				cancelRequested = true;
		}
		// A repeated request is queued as nothing, so the service still stops once its queue is done.
		else if (intent != null && intent.hasExtra("com.BelvaRix.Aghani.extra.FROM_URI")
				&& !pending.add(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI")))
			intent = null;
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.BelvaRix.Aghani.extra.FROM_URI", request.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
		intent.putExtra("com.BelvaRix.Aghani.extra.TO_PATH", request.getStringExtra("com.BelvaRix.Aghani.extra.TO_PATH"));
		intent.putExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", request.getBooleanExtra("com.BelvaRix.Aghani.extra.AUTOPLAY", false));
		if (errorMessage != null)
			intent.putExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		try {
			download(intent);
		} finally {
			pending.remove(intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI"));
		}
	}

	private void download(Intent intent) {
		String from = intent.getStringExtra("com.BelvaRix.Aghani.extra.FROM_URI");
		String to = intent.getStringExtra("com.BelvaRix.Aghani.extra.TO_PATH");
		if (from == null || to == null) {
			broadcast(AudioCacheService.ACTION_ERROR, intent, "No file to download");
			return;
		}
		File target = new File(to);
		if (!intent.getBooleanExtra("com.BelvaRix.Aghani.extra.OVERWRITE", false) && target.exists()) {
			broadcast(AudioCacheService.ACTION_DOWNLOADED, intent, null);
			return;
		}
		File part = new File(to + ".part");
		currentUri = from;
		cancelRequested = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			String accept = intent.getStringExtra("com.BelvaRix.Aghani.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + from);
			String type = connection.getContentType();
			ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.BelvaRix.Aghani.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptables != null)
				for (String unacceptable : unacceptables)
					if (type.toLowerCase(Locale.US).startsWith(unacceptable))
						throw new IOException("Unacceptable content type " + type + " for " + from);
			broadcast(AudioCacheService.ACTION_DOWNLOADING, intent, null);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1 && !cancelRequested)
					out.write(buffer, 0, n);
			} finally {
				out.close();
				in.close();
			}
			if (cancelRequested) {
				part.delete();
				broadcast(AudioCacheService.ACTION_CANCELLED, intent, null);
			} else if (part.renameTo(target)) {
				broadcast(AudioCacheService.ACTION_DOWNLOADED, intent, null);
			} else {
				throw new IOException("Cannot write " + to);
			}
		} catch (IOException e) {
			part.delete();
			broadcast(AudioCacheService.ACTION_ERROR, intent, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
			currentUri = null;
		}
	}
}
