/*
 * Checks the shared helpers under Robolectric against one set-up activity: the about dialog, the
 * store link that Market61534 starts through MarketLauncher, time formatting and colour parsing.
 * The store tests change the static MarketLauncher.market, so resetMarket sets it back to
 * GOOGLE_PLAY after each test. answer and openStoreLink work as a pair: answer makes one link
 * resolvable, and openStoreLink reports which link was actually started.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own activity, already
	 * taken through create, start and resume.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void resetMarket() {
		// market is static and outlives the test object, so a store branch chosen in one test
		// would otherwise leak into the next.
		MarketLauncher.market = MarketLauncher.GOOGLE_PLAY;
	}

	private String openStoreLink() {
		// getNextStartedActivity pops the queue, so the link returned is the one this run of
		// runIntent started.
		new Market61534().runIntent(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * Registers a viewer for exactly this link's VIEW intent; its package comes from the scheme,
	 * so an http link gives app.for.http.
	 */
	private void answer(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "app.for." + Uri.parse(link).getScheme();
		info.activityInfo.name = "Viewer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	@Test
	public void aboutDialogShowsAppNameAndVersion() {
		AlertDialog dialog = AboutDialogFactory.createAboutDialog(activity);
		dialog.show();
		assertEquals("About Aghani", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void storeLinkOpensMarketElseWebPage() {
		assertEquals("market://details?id=com.BelvaRix.Aghani", openStoreLink());

		// Where no app takes market:// the web page opens; where nothing takes either, a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		answer("http://play.google.com/store/apps/details?id=com.BelvaRix.Aghani");
		assertEquals("http://play.google.com/store/apps/details?id=com.BelvaRix.Aghani", openStoreLink());
		// Neither link is registered, so nothing starts and the user gets the
		// unable_to_open_market_link toast.
		MarketLauncher.openLink(activity, "market://x", "http://x");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeBranchesBuildEachStoresLink() {
		MarketLauncher.market = MarketLauncher.AMAZON;
		assertEquals("amzn://apps/android?p=com.BelvaRix.Aghani", openStoreLink());
		// A developer link maps to a search on the id, so Maker becomes android?s=Maker; other
		// link kinds give an empty string.
		assertEquals("android?s=Maker", MarketLauncher.resolveAmazonId("developer?id=Maker"));
		assertEquals("", MarketLauncher.resolveAmazonId("search?q=songs"));

		MarketLauncher.market = MarketLauncher.ALTERNATE;
		assertEquals("market://details?id=com.BelvaRix.Aghani", openStoreLink());
		// In the ALTERNATE branch the same developer link has no id and resolves to null.
		assertNull(MarketLauncher.resolveAlternateId(activity, "developer?id=Maker"));
	}

	@Test
	public void timeFormatsMinutesAndHours() {
		assertEquals("0:00", TimeFormatter.format(0));
		// 59999 ms is cut down to 59 s rather than rounded up to 1:00; 605000 ms is 10 min 5 s;
		// 3723000 ms is 3723 s, the first case with an hour field.
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("10:05", TimeFormatter.format(605000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	@Test
	public void colorParserRejectsABadColour() {
		// Six hex digits after # give an opaque colour, so the alpha byte is FF.
		assertEquals(0xFFBEBEBE, ColorParser.parse("#bebebe"));
		// A non-hex digit, a missing #, and only four digits must each throw; fail(bad) names the
		// input that got through.
		for (String bad : new String[] {"#bebebx", "bebebe", "#bebe"}) {
			try {
				ColorParser.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
