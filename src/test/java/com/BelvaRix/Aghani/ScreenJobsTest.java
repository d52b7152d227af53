/*
 * Drives Audio68007's track info, ringtone and share features through the screen. setUp clears the
 * Host shadow's services and, by reflection, IntentActivityModel's static instances map. It mounts
 * external storage, installs MediaStore under the media store authority and registers Alpha, then
 * Beta, for a text/plain ACTION_SEND before building the screen. Track info tests start a
 * StreamServer on the track server's port through server(). choose long-presses a row and clicks
 * its context menu item of a given group, and dialogs are read back through ShadowDialog.
 */
package com.BelvaRix.Aghani;

import static com.BelvaRix.Aghani.ScreensTest.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.MediaColumns;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Track info, ringtone and share on Audio68007 through a row's context menu and the share button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class ScreenJobsTest {
	/** Rows: an asset track, the live stream. */
	private static final int ASSET = 0, LIVE = 3;

	/** The host's media store, as in SetRingtoneServiceTest. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Rows in insert order, shared by every instance and cleared whenever one is created.
		 */
		static final List<ContentValues> rows = new ArrayList<ContentValues>();
		@Override public boolean onCreate() { rows.clear(); return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the list size after the add, so the first row gets id 1 and row()
			// subtracts 1 to find it again.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Answers the MIME type stored with the row; an id with no row makes List.get throw
		 * IndexOutOfBoundsException.
		 */
		@Override public String getType(Uri uri) { return row(uri).getAsString(MediaColumns.MIME_TYPE); }
		/**
		 * Delete, query and update change nothing; query returns null.
		 */
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		static ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
	}

	/**
	 * Null until a test calls server().
	 */
	private HttpServer http;
	/**
	 * Kept so a test can pause, save, stop and destroy this screen.
	 */
	private ActivityController<Audio68007> controller;
	private Audio68007 screen;

	/** The host's part: storage, media store, two apps that take text, a fresh process. */
	@Before
	public void setUp() throws Exception {
		ScreensTest.Host.services.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStore.class, android.provider.MediaStore.AUTHORITY);
		// A model left in the static map by an earlier test would carry over its state, so the map
		// is emptied by reflection.
		Field models = IntentActivityModel.class.getDeclaredField("instances");
		models.setAccessible(true);
		((Map<?, ?>) models.get(null)).clear();
		// Both apps answer the same text/plain send intent; Alpha is added first and the share
		// test expects it first in the list.
		for (String app : new String[] { "Alpha", "Beta" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Share";
			info.nonLocalizedLabel = app;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
					new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		controller = Robolectric.buildActivity(Audio68007.class).setup();
		screen = controller.get();
		settle();
	}

	@After
	public void stopServer() {
		// Null-checked because only the track info tests start a server.
		if (http != null) http.stop(0);
	}

	@Test
	public void trackInfoShowsTheStreamServersMetadata() throws Exception {
		// The asserts below tie the constructor's 128, 32 and "Song A" to the bitrate, the max
		// listeners and the title shown under the track's name.
		new StreamServer(server(), "/live", new byte[16000 * 60], 128, 32, "Song A");
		Dialog dialog = trackInfo();
		// The dialog's lines are joined with the platform line separator, so the expected strings
		// are built the same way.
		String nl = System.getProperty("line.separator");
		assertEquals("Live stream" + nl + nl + "Song A", text(dialog, R.id.title_text));
		assertEquals(String.join(nl, screen.getString(R.string.metadata_status_online),
				screen.getString(R.string.metadata_current_listeners, 0, 0),
				screen.getString(R.string.metadata_peak_listeners, 0),
				screen.getString(R.string.metadata_max_listeners, 32),
				screen.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoAnsweredWhileTheScreenTurnsSaysItIsUnableToGetTheTrackInfo() throws Exception {
		new StreamServer(server(), "/live", new byte[16000 * 60], 128, 32, "Song A");
		// No settle after the click, so the track info request is still in flight.
		choose(LIVE, 6);
		// The answer arrives; the screen turns before the info is shown.
		while (screen.trackInfoItem != null) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Bundle state = new Bundle();
		// Follows the teardown order of a rotation, saving state before stop and destroy.
		controller.pause().saveInstanceState(state).stop().destroy();
		// The host keeps the showing progress dialog, as Android does (Robolectric keeps its own list).
		Bundle dialogs = new Bundle();
		// Key names follow the framework's saved managed-dialog state, so the new screen restores
		// the dialog that was showing under id 3.
		dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
		dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
		state.putBundle("android:savedDialogs", dialogs);
		// The new screen starts from the saved state; the answer went to the old instance, so it
		// must toast unable_to_get_track_info.
		screen = Robolectric.buildActivity(Audio68007.class).setup(state).get();
		settle();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneItemsMakeTheAssetTheDefaultSoundAndRefuseTheLiveStream() throws Exception {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] names = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
		// Groups 1, 2 and 3 pick ringtone, notification and alarm in turn, each checked through
		// its type's default URI and its toast.
		for (int i = 0; i < types.length; i++) {
			choose(ASSET, 1 + i);
			settle();
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
			// The default URI points into MediaStore's rows, whose title must be the asset's.
			assertEquals("Track 1", MediaStore.row(sound).getAsString(MediaColumns.TITLE));
			assertEquals(screen.getString(R.string.sound_set, "Track 1", screen.getString(names[i])),
					ShadowToast.getTextOfLatestToast());
		}
		// The live stream is refused at once, so the toast is read without a settle.
		choose(LIVE, 1);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareButtonListsTheAppsAndStartsTheChosenWithTheScreensText() throws Exception {
		// The share button is found by type in the decor view; the click opens a popup whose list
		// holds the registered apps.
		find(screen.getWindow().getDecorView(), ActivityChooserView.class).performClick();
		ListView apps = find(shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		assertEquals("Alpha", ((ResolveInfo) apps.getAdapter().getItem(0)).loadLabel(screen.getPackageManager()));
		assertEquals(2, apps.getAdapter().getCount());
		// Position 1 is Beta, the second app registered.
		apps.performItemClick(null, 1, 1);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName("Beta", "Beta.Share"), started.getComponent());
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.Audio68007_title)),
				started.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The track server, in place of the one before. */
	private HttpServer server() throws Exception {
		// Any earlier server is stopped first because the new one binds the same port.
		stopServer();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(screen.getString(R.string.track_server)).getPort()), 0);
		// A cached thread pool lets the server handle several connections at once rather than on
		// its single dispatcher thread.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		return http;
	}

	/** The live stream's track info, closed with OK. */
	private Dialog trackInfo() throws Exception {
		// Group 6 asks for track info; settle waits for the answer and its dialog.
		choose(LIVE, 6);
		settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog is returned after OK so the caller can still read its text views.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/** Long-presses a track's row, picks the context menu's item of that group. */
	private void choose(int position, int group) throws Exception {
		// Selecting the row first scrolls it into view, so the child at position minus the first
		// visible position exists.
		ListView list = screen.getListView();
		list.setSelection(position);
		settle();
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		// The long press shows the context menu as an AlertDialog whose adapter items are the
		// MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
				// Clicks every item of the group, not only the first.
				items.performItemClick(null, i, i);
			}
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first, trying the children before the view itself, and returns the first
	 * match or null.
	 */
	private static <V extends View> V find(View view, Class<V> type) {
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			V found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}
}
