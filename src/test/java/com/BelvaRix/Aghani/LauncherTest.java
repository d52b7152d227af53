/*
 * Tests the launcher screen Main. Its list must hold 24 screens, each under its manifest label,
 * followed by a store row. Row clicks must open a screen with CLEAR_TOP or a market link. The
 * second test turns shuffle on in Audio68010, destroys the screen, every service and the static
 * playlist, then opens the screen again from the launcher. It checks that next follows the stored
 * shuffle order, using the services map and settle that ScreensTest provides.
 */
package com.BelvaRix.Aghani;

import static com.BelvaRix.Aghani.ScreensTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherListsEveryScreenAndOpensScreenAndStore() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.BelvaRix.Aghani");
		assertEquals(Main.class.getName(), launch.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		ListView list = main.getListView();
		String[] classes = main.getResources().getStringArray(R.array.launcher_classes);
		// 25 rows: 24 screens at 0 to 23, then the store row at 24.
		assertEquals(25, list.getCount());
		PackageManager pm = main.getPackageManager();
		// Each screen's row shows the label its own action bar shows.
		for (int i = 0; i < 24; i++) {
			// Each class name is resolved under the package, and its manifest label must equal the
			// row's text.
			ComponentName screen = new ComponentName(main, "com.BelvaRix.Aghani." + classes[i]);
			assertEquals(pm.getActivityInfo(screen, 0).loadLabel(pm).toString(), list.getItemAtPosition(i));
		}
		assertEquals("Market61534", classes[24]);

		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals("com.BelvaRix.Aghani.Audio68007", screen.getComponent().getClassName());
		// The screen intent carries FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		shadowOf(list).performItemClick(24);
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://" + main.getString(R.string.Market61534_sublink), market.getDataString());
	}

	/** Shuffle turned on, then the app ends and opens again from the launcher: next follows the shuffle. */
	@Test
	@Config(shadows = ScreensTest.Host.class)
	public void shuffleStoredOnPlaysShuffledAfterARestart() throws Exception {
		// Every track lasts 60000 ms, so none ends during the test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ScreensTest.Host.services.clear();
		ActivityController<Audio68010> first = Robolectric.buildActivity(Audio68010.class, fromLauncher()).setup();
		settle();
		// Tapping the shuffle box turns shuffle on and stores it.
		first.get().findViewById(R.id.indicator_shuffle_box).performClick();
		settle();
		first.pause().stop().destroy();
		for (Service service : ScreensTest.Host.services.values())
			service.onDestroy();
		ScreensTest.Host.services.clear();
		// With the in-memory playlist cleared, the second launch has to rebuild its state from
		// what was stored.
		Audio68010_PlaylistManager.setCurrentPlaylist(null);

		Audio68010 screen = Robolectric.buildActivity(Audio68010.class, fromLauncher()).setup().get();
		settle();
		shadowOf(screen.getListView()).performItemClick(1);
		settle();
		screen.findViewById(R.id.next).performClick();
		settle();
		AudioService service = (AudioService) ScreensTest.Host.services.get(new ComponentName(screen, AudioService.class));
		// The stored shuffle shows as the order {1, 0}, so next from row 1 plays index 0, titled
		// Track 1.
		assertArrayEquals(new int[] { 1, 0 }, service.getPlaylist().order);
		assertEquals("Track 1", service.getCurrentItem().getTitle());
	}

	private static Intent fromLauncher() {
		// A fresh Main each time; tapping row 4 and idling yields the intent that the launcher
		// starts.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main.getListView()).performItemClick(4);
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertEquals(Audio68010.class.getName(), screen.getComponent().getClassName());
		return screen;
	}
}
