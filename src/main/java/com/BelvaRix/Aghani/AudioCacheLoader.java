package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file of that name and broadcasts it with LOADED; a file not
 * written yet loads as an empty map. A file that cannot be read as a map gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent result = new Intent(AudioCacheService.ACTION_LOADER_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		if (fileName != null) {
			AudioCacheMap map = null;
			try {
				DataInputStream in = new DataInputStream(openFileInput(fileName));
				try {
					map = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			} catch (IOException e) {
				// reported as ERROR
			}
			if (map != null) {
				result.setAction(AudioCacheService.ACTION_LOADED);
				result.putExtra("com.BelvaRix.Aghani.extra.AUDIO_CACHE", map);
			}
		}
		sendBroadcast(result);
	}
}
