/*
 * Checks ShareActionProvider's chooser view and IntentActivityModel's share history. setUp clears
 * the model's static instances map by reflection and registers Alpha, Beta and Gamma for the
 * text/plain send intent, the order the lists show when there is no history. The model reads and
 * writes its history file on a static executor. drain queues an empty task there, waits for it,
 * and idles the main looper before the test looks at the list or the file. History files are
 * written and read directly in the activity's files folder.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	private Activity activity;

	/** The host's part: three apps answer the share intent, in this order. */
	@Before
	public void setUp() throws Exception {
		// Models outlive a test in the static map, with an earlier test's files folder.
		Field instances = IntentActivityModel.class.getDeclaredField("instances");
		instances.setAccessible(true);
		((java.util.Map<?, ?>) instances.get(null)).clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (String app : new String[] { "Alpha", "Beta", "Gamma" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			// Package, component name and application package agree, so each component reads as
			// package/package.Share, the form the history records use.
			info.activityInfo.packageName = "com." + app.toLowerCase();
			info.activityInfo.name = info.activityInfo.packageName + ".Share";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
			info.nonLocalizedLabel = app;
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(shareIntent(), info);
		}
	}

	@Test
	public void shareItemListsAppsByHistoryStartsTheChosenAndRanksItFirst() throws Exception {
		ShareActionProvider provider = new ShareActionProvider(activity);
		provider.setShareHistoryFileName("share_history.xml");
		provider.setShareIntent(shareIntent());
		// drain lets the empty history load before the button is clicked.
		ActivityChooserView view = (ActivityChooserView) provider.onCreateActionView();
		activity.setContentView(view);
		drain();

		view.performClick();
		assertTrue(view.c());
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(view.f().getListView().getAdapter()));
		// Position 2 is Gamma in the no-history order.
		view.f().getListView().performItemClick(null, 2, 2);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.gamma", "com.gamma.Share"), started.getComponent());
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("Listening", started.getStringExtra(Intent.EXTRA_TEXT));
		// drain lets the history write finish before the file is counted.
		drain();
		assertEquals(1, records("share_history.xml"));
		assertTrue(read("share_history.xml").contains("activity=\"com.gamma/com.gamma.Share\""));

		// After one recorded choice Gamma moves ahead of the two unchosen apps.
		provider.setShareIntent(shareIntent()); // the screen makes its menu again
		view.performClick();
		assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), labels(view.f().getListView().getAdapter()));
	}

	@Test
	public void historyFileIsReadBackAndKeptWhenWrittenAgain() throws Exception {
		// Beta has one record at time 1, Gamma two at times 2 and 3, so Gamma leads, Beta follows
		// and Alpha, with none, comes last.
		write("readback.xml", "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><historical-records>"
				+ record("com.beta/com.beta.Share", "1") + record("com.gamma/com.gamma.Share", "2")
				+ record("com.gamma/com.gamma.Share", "3") + "</historical-records>");
		// getInstance takes the name without .xml and reads readback.xml.
		IntentActivityModel model = IntentActivityModel.getInstance(activity, "readback");
		model.setIntent(shareIntent());
		drain();
		assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), labels(model));

		// Choosing adds one record to the three read back, giving four, so the old records are
		// kept.
		model.chooseActivity(2);
		drain();
		assertEquals(4, records("readback.xml"));
	}

	@Test
	public void damagedHistoryFileGivesNoHistoryAndIsWrittenAnew() throws Exception {
		String gamma = record("com.gamma/com.gamma.Share", "1");
		// Four damaged forms: cut off mid-record, a time that is not a number, an activity with no
		// slash, and a wrong root element; each must give the no-history order.
		String[] damaged = { "<historical-records>" + gamma + "<historical-record activity=\"com.beta",
				"<historical-records>" + gamma + record("com.beta/com.beta.Share", "soon") + "</historical-records>",
				"<historical-records>" + gamma + record("no-component", "2") + "</historical-records>",
				"<other-records>" + gamma + "</other-records>" };
		for (int i = 0; i < damaged.length; i++) {
			write("damaged" + i + ".xml", damaged[i]);
			IntentActivityModel model = IntentActivityModel.getInstance(activity, "damaged" + i);
			model.setIntent(shareIntent());
			drain();
			assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(model));
			// Choosing Beta writes the file anew with only the new record, so even the good Gamma
			// record is dropped.
			model.chooseActivity(1);
			drain();
			assertEquals(1, records("damaged" + i + ".xml"));
		}
	}

	private static Intent shareIntent() {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listening");
	}

	/** Waits for the history reads and writes queued so far, then runs what they posted. */
	private static void drain() throws Exception {
		Field field = IntentActivityModel.class.getDeclaredField("executor");
		field.setAccessible(true);
		// An empty task queued behind the history work; get waits up to 5 s for it and throws
		// TimeoutException after that.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		((Executor) field.get(null)).execute(done);
		done.get(5, TimeUnit.SECONDS);
		// Then runs on the main looper whatever the finished tasks posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> labels(ListAdapter adapter) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((ResolveInfo) adapter.getItem(i)).loadLabel(activity.getPackageManager()).toString());
		}
		return labels;
	}

	private List<String> labels(IntentActivityModel model) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < model.getActivityCount(); i++) {
			labels.add(model.getActivity(i).loadLabel(activity.getPackageManager()).toString());
		}
		return labels;
	}

	/**
	 * Builds one history record; the weight is always 1.0 here.
	 */
	private static String record(String activity, String time) {
		return "<historical-record activity=\"" + activity + "\" time=\"" + time + "\" weight=\"1.0\" />";
	}

	private void write(String name, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
		try (FileOutputStream out = activity.openFileOutput(name, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), "UTF-8");
	}

	private int records(String name) throws Exception {
		// Splits on the record element's opening text, whose trailing space keeps the root element
		// from matching; limit -1 keeps trailing empty parts, so one record gives 2 parts and the
		// count is 2 minus 1.
		return read(name).split("<historical-record ", -1).length - 1;
	}
}
