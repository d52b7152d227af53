package com.BelvaRix.Aghani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command: runs the program under Robolectric, the host, and prints what it shows.
 * Not named as a test, so `mvn test` leaves it out; the README runs it with
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 * The host's part only: it starts the manifest's launcher activity and the activities that the
 * app starts, runs the services that the app starts and binds (ScreensTest.Host), and opens every media
 * source for the media player. Everything else is the app's own code and resources.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ListActivity launcher = (ListActivity) open(RuntimeEnvironment.getApplication()
				.getPackageManager().getLaunchIntentForPackage(pkg));
		ListView rows = launcher.getListView();
		System.out.println("== " + launcher.getTitle());
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItemAtPosition(i));
		}

		// The first screen's row.
		String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
		System.out.println("tap: " + rows.getItemAtPosition(0));
		ListActivity screen = (ListActivity) open(tap(launcher, rows, 0));
		ListView tracks = screen.getListView();
		System.out.println("== " + screen.getTitle());
		for (int i = 0; i < tracks.getCount(); i++) {
			View view = tracks.getAdapter().getView(i, null, tracks);
			System.out.println("  " + texts(view, new StringBuilder()));
		}
		shadowOf(tracks).performItemClick(0);
		settle();
		TextView nowPlaying = (TextView) screen.findViewById(
				screen.getResources().getIdentifier("track_title", "id", pkg));
		System.out.println("now playing: " + (nowPlaying == null ? null : nowPlaying.getText()));

		System.out.println("tap: " + rows.getItemAtPosition(classes.length - 1));
		Intent market = tap(launcher, rows, classes.length - 1);
		System.out.println("started: " + (market == null ? null
				: market.getAction() + " " + market.getDataString()));
	}

	private static Intent tap(Activity activity, ListView list, int position) throws Exception {
		shadowOf(list).performItemClick(position);
		settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The host starts an activity that the app asked for, through its whole start. */
	private static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		settle();
		return activity;
	}

	/** Lets the main thread and the app's worker threads run what is due, the clock standing still. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE
				&& ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}
}
