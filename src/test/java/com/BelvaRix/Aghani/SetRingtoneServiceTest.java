/*
 * Runs SetRingtoneService by hand with an intent carrying the item, folder and ringtone type, then
 * checks its last broadcast, RingtoneManager's default sound, the copied file and the toast.
 * MediaStoreProvider, registered under the media store authority, keeps inserted rows in a list so
 * a default URI can be turned back into its values. run() creates the service and calls
 * onHandleIntent on the test thread. It then idles the main looper so anything posted there has
 * run before the broadcasts are read.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * No Host shadow is configured; the service is built and driven directly in run().
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The host's media store: keeps the rows inserted, and answers their MIME type. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows in insert order, shared by every instance and cleared in onCreate.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { rows.clear(); return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the new list size, so row() at id minus 1 gives these values back.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * MIME type of the inserted row; an id beyond the list makes List.get throw.
		 */
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		static ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * Returns the action of the last broadcast, which must carry the default category; the extras
	 * use the service's full key names.
	 */
	private String run(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.BelvaRix.Aghani.SetRingtoneService.AUDIO_FOLDER", folder)
				.putExtra("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_TYPE", type);
		// Only create() runs; onHandleIntent is called directly, so the work happens on this
		// thread.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		service.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is the result, RINGTONE_SET or ERROR in these tests.
		Intent result = sent.get(sent.size() - 1);
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		return result.getAction();
	}

	@Test
	public void eachTypeBecomesTheDefaultSoundOfAnAssetTrack() throws Exception {
		// Asset track in folder Audio68007; the length from its asset file descriptor is what the
		// copy must match.
		AudioItem item = new AudioItem("track1.wav", "Track 1", null, StreamDescriptor.ASSET);
		long size = app.getAssets().openFd("Audio68007/track1.wav").getLength();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
		for (int i = 0; i < types.length; i++) {
			assertEquals("com.BelvaRix.Aghani.SetRingtoneService.RINGTONE_SET", run(item, "Audio68007", types[i]));
			ContentValues row = MediaStoreProvider.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
			File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			// The copy lands under external storage in the folder named by the extra, keeping the
			// asset's file name.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "Audio68007/track1.wav"), copy);
			assertEquals(size, copy.length());
			assertEquals(app.getString(R.string.sound_set, "Track 1", app.getString(names[i])), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aTrackThatCannotBeCopiedIsReportedAndSetsNothing() {
		// missing.wav has no asset, so the copy fails and nothing may be inserted or set as
		// default.
		AudioItem item = new AudioItem("missing.wav", "Gone", null, StreamDescriptor.ASSET);
		assertEquals("com.BelvaRix.Aghani.SetRingtoneService.ERROR", run(item, "Audio68007", RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertEquals(app.getString(R.string.unable_to_set_sound, "Gone", app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}
}
