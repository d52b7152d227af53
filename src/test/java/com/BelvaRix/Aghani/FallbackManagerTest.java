/*
 * Checks that FallbackManager steps a private static index once per showNextFallback call with a
 * root view, and shows nothing while doing so. The test reads the index and the static
 * FallbackNetwork fields by reflection. The slot tagged 0 is the view that ViewFinder would match
 * for priority 0, and it must stay empty. The dispatch calls must run with no network created, and
 * a reset returns the walk to 1.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FallbackManagerTest {

	private static int currentIndex() throws Exception {
		Field field = FallbackManager.class.getDeclaredField("currentFallbackIndex");
		field.setAccessible(true);
		// getInt(null) works because the field is static.
		return field.getInt(null);
	}

	@Test
	public void showNextFallbackStepsOnePerCallAndShowsNone() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		FrameLayout slot = new FrameLayout(activity);
		slot.setTag(0);
		root.addView(slot);
		FallbackManager manager = new FallbackManager();
		manager.resetFallbackIndex();

		// With a null root view the index stays at 0.
		manager.showNextFallback(activity, null);
		assertEquals("no root view: no step", 0, currentIndex());
		// Past the cap of 9 the walk still steps on and still finds nothing.
		for (int i = 1; i <= 11; i++) {
			// Eleven calls take the index from 1 to 11 without stopping at a limit.
			manager.showNextFallback(activity, root);
			assertEquals(i, currentIndex());
		}
		assertEquals("nothing shown", 0, slot.getChildCount());
		for (Field field : FallbackManager.class.getDeclaredFields()) {
			// Every static field of a FallbackNetwork type must still be null.
			if (Modifier.isStatic(field.getModifiers()) && FallbackNetwork.class.isAssignableFrom(field.getType())) {
				field.setAccessible(true);
				assertNull(field.getName() + " was created", field.get(null));
			}
		}
		FallbackManager.dispatchStart(activity);
		FallbackManager.dispatchResume(activity);
		FallbackManager.dispatchPause(activity);

		// A reset puts the index back to 0.
		manager.resetFallbackIndex();
		assertEquals(0, currentIndex());
		manager.showNextFallback(activity, root);
		assertEquals("after a reset the walk starts at 1 again", 1, currentIndex());
	}
}
