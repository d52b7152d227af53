package com.BelvaRix.Aghani;

import static com.BelvaRix.Aghani.ScreensTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		for (Class<? extends Activity> screen : Arrays.asList(Audio68029.class, Audio119302.class)) {
			ScreensTest.Host.services.clear();
			ListActivity activity = (ListActivity) Robolectric.buildActivity(screen).setup().get();
			settle();
			AssetFileDescriptor fd = activity.getAssets().openFd(screen.getSimpleName() + "/track1.wav");
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");

			ListView list = activity.getListView();
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0));
			MenuItem trackInfo = null;
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getGroupId() == 6) {
					trackInfo = menu.getItem(i);
				}
			}
			activity.onContextItemSelected(trackInfo);
			settle();

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(Arrays.asList("Track 1", "Band", "First track of album " + screen.getSimpleName().substring(5)), Arrays.asList(text(dialog, R.id.title_text),
					text(dialog, R.id.artist_text), text(dialog, R.id.description_text)));
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

}
