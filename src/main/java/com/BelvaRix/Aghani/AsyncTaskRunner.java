/*
 * Adapts AsyncTask to a Callback by forwarding each lifecycle step to the matching callback
 * method: the background work runs on the worker thread, and the other steps run on the main
 * thread.
 */
package com.BelvaRix.Aghani;

import android.os.AsyncTask;

/**
 * Runs a Callback's background work on an AsyncTask and hands it the task's other steps.
 */
class AsyncTaskRunner extends AsyncTask<String, String, Boolean> {

	interface Callback<P, R> {
		void onPreExecute();
		void onProgress(P progress);
		void onCancelled();
		void onPostExecute(R result);
		R doInBackground(P... params);
	}

	private final Callback<String, Boolean> callback;

	AsyncTaskRunner(Callback<String, Boolean> callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return callback.doInBackground(params);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Only the first value of each progress publish reaches the callback; publishing no values
		// throws.
		callback.onProgress(values[0]);
	}

	@Override
	protected void onCancelled() {
		callback.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onPostExecute(result);
	}
}
