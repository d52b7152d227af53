package com.BelvaRix.Aghani;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class CjDebugTest {
	@Test
	public void debug() throws Exception {
		ScreensTest.Host.services.clear();
		Audio68011 screen = Robolectric.buildActivity(Audio68011.class).setup().get();
		for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25); }
		System.out.println("SERVICES " + ScreensTest.Host.services);
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			System.out.println("RECV " + w.broadcastReceiver + " " + w.context);
	}
}
