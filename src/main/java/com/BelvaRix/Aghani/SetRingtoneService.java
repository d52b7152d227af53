package com.BelvaRix.Aghani;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets one track as the ringtone, notification sound or alarm sound. Requests run in sequence on
 * the IntentService worker thread: the track's audio (an asset under the playlist folder, or the
 * file its URI names) is copied to external storage under that folder, added to the media store
 * and made the default sound of the RingtoneManager type asked for. The result is shown as a
 * toast and broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/*
	 * Extras that the screens send with each request.
	 */
	public static final String EXTRA_AUDIO_ITEM = "com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Broadcast with CATEGORY_DEFAULT, as the screens' SetRingtoneReceiver filters expect.
	 */
	public static final String BROADCAST_RINGTONE_SET = "com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.BelvaRix.Aghani.SetRingtoneService.ERROR";

	// Created on the main thread, so the toasts are shown there.
	private Handler handler;

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean set = false;
		try
		{
			set = setSound(item, folder, type);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		int typeName = R.string.ringtone;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			typeName = R.string.notification_sound;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			typeName = R.string.alarm_sound;
		}
		final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound,
				item.getTitle(), getString(typeName));
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});

		Intent resultIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT); // Same as having an empty <category> tag in the manifest
		sendBroadcast(resultIntent);
	}

	/**
	 * Returns true once the copy is the default sound of the type.
	 */
	private boolean setSound(AudioItem item, String folder, int type) throws IOException
	{
		String uri = item.getUri();
		String name = Uri.parse(uri).getLastPathSegment();
		File dir = Environment.getExternalStorageDirectory();
		InputStream in;
		if (folder != null && !"".equals(folder))
		{
			dir = new File(dir, folder);
		}
		if (item.isAsset())
		{
			// Folder "music" and URI "a.mp3" open the asset "music/a.mp3".
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + uri : uri);
		}
		else
		{
			in = new URL(uri).openStream();
		}

		File file = new File(dir, name);
		try
		{
			dir.mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}

		String path = file.getAbsolutePath();
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// An earlier copy of the same file is replaced, not listed twice.
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		Uri soundUri = resolver.insert(contentUri, values);
		if (soundUri == null)
		{
			return false;
		}

		// RingtoneManager ignores a URI whose type it cannot read, so the setting is read back.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
		return soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}
}
