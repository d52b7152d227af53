package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to the app's file of that name, then broadcasts SAVED, or ERROR
 * when it cannot.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.BelvaRix.Aghani.extra.AUDIO_CACHE");
		String action = AudioCacheService.ACTION_SAVER_ERROR;
		if (fileName != null && map != null) {
			try {
				DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
				try {
					map.writeTo(out);
				} finally {
					out.close();
				}
				action = AudioCacheService.ACTION_SAVED;
			} catch (IOException e) {
				// reported below as ERROR
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}
}
