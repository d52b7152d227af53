/*
 * Drives the track info item of the first row's context menu on real screen activities, with the
 * ScreensTest.Host shadows, and reads the dialog that the screen ends up showing. The first test
 * primes the metadata retriever with an artist for the first asset track of each screen. The
 * second turns the screen while the info is still loading, then rebuilds it from saved state that
 * includes a saved-dialog bundle built here. ScreensTest.settle runs the main thread and the
 * screen's worker tasks between steps.
 */
package com.BelvaRix.Aghani;

import static com.BelvaRix.Aghani.ScreensTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio68029 and Audio119302 show track info through their own listeners and tasks: the title, the
 * asset's tags and the track's description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class TrackInfoDialogTest {

	@Test
	public void trackInfoShowsTheAssetsTagsTitleAndDescription() throws Exception {
		// The host tells asset tracks apart by their place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The same steps run for both screens, whose assets sit under folders named after their
		// classes.
		for (Class<? extends Activity> screen : Arrays.asList(Audio68029.class, Audio119302.class)) {
			// Host.services is shared across activities, so it is cleared so that one screen does
			// not see services left by an earlier one.
			ScreensTest.Host.services.clear();
			ListActivity activity = (ListActivity) Robolectric.buildActivity(screen).setup().get();
			settle();
			AssetFileDescriptor fd = activity.getAssets().openFd(screen.getSimpleName() + "/track1.wav");
			// The key has to equal the source the screen builds for this asset; with the transform
			// set above, both become asset@ plus the start offset.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");

			activity.onContextItemSelected(trackInfoItem(activity));
			settle();

			Dialog dialog = ShadowDialog.getLatestDialog();
			// substring(5) cuts Audio off the class name, so Audio68029 expects the description
			// First track of album 68029.
			assertEquals(Arrays.asList("Track 1", "Band", "First track of album " + screen.getSimpleName().substring(5)), Arrays.asList(text(dialog, R.id.title_text),
					text(dialog, R.id.artist_text), text(dialog, R.id.description_text)));
		}
	}

	@Test
	public void trackInfoPendingWhenTheScreenTurnsOpensBeforeTheExpandablePlaylistArrives() throws Exception {
		// Stopped in finally so that a failed assertion still frees the server.
		HttpServer server = ScreensTest.serveOneTrackList();
		try {
			ScreensTest.Host.services.clear();
			ActivityController<Audio68008> controller = Robolectric.buildActivity(Audio68008.class).setup();
			settle();
			controller.get().onContextItemSelected(trackInfoItem(controller.get()));
			// The screen turns while the asset's tags load; the host keeps the progress dialog.
			Bundle state = new Bundle();
			// State is saved before the teardown, as it is when a screen turns.
			controller.saveInstanceState(state).pause().stop().destroy();
			Bundle dialogs = new Bundle();
			// The dialog is filed under the keys that Activity reads back for managed dialogs: the
			// id list under android:savedDialogIds and the state of dialog 3 under
			// android:dialog_3, taken from the latest dialog shown.
			dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
			dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
			state.putBundle("android:savedDialogs", dialogs);
			// setup(state) hands the saved bundle to the new activity's create and restore steps,
			// so dialog 3 is restored there.
			Robolectric.buildActivity(Audio68008.class).setup(state);
			settle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The restored screen's dialog must carry the track's title and description once the
			// playlist has arrived.
			assertEquals(Arrays.asList("Track 1", "First track of album 68008"),
					Arrays.asList(text(dialog, R.id.title_text), text(dialog, R.id.description_text)));
		} finally {
			server.stop(0);
		}
	}

	/** The context menu's track info item of the first row. */
	private static MenuItem trackInfoItem(ListActivity activity) {
		ListView list = activity.getListView();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Calls the screen's own menu builder as a long press on row 0 would, with position 0 and
		// id 0.
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
		MenuItem trackInfo = null;
		for (int i = 0; i < menu.size(); i++) {
			// The item is picked by group 6; if several items share that group the last one wins,
			// and if none does the method returns null.
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		return trackInfo;
	}

	private static String text(Dialog dialog, int id) {
		// A dialog without this view fails here with a NullPointerException.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

}
