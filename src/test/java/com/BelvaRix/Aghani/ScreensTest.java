package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Every screen opens, lists the tracks of its resource arrays, and plays the first one through
 * AudioService when it is tapped, showing the service's now-playing text.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class ScreensTest {

	/** One screen a line, by class name (a screen not in the build fails only its own run). */
	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio68005" },
				{ "Audio68006" },
				{ "Audio68007" },
				{ "Audio68008" },
				{ "Audio68010" },
				{ "Audio68011" },
				{ "Audio68013" },
				{ "Audio68015" },
				{ "Audio68016" },
				{ "Audio68018" },
				{ "Audio68019" },
				{ "Audio68020" },
				{ "Audio68021" },
				{ "Audio68022" },
				{ "Audio68024" },
				{ "Audio68025" },
				{ "Audio68026" },
				{ "Audio68029" },
				{ "Audio68030" },
				{ "Audio68031" },
				{ "Audio119299" },
				{ "Audio119300" },
				{ "Audio119301" },
				{ "Audio119302" },
		});
	}

	private final String screen;

	private HttpServer server;

	public ScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void host() throws Exception {
		// The host's part: every track decodes to a minute of audio; services start afresh; for a
		// screen with an expandable playlist entry, the track server on this machine serves a
		// one-track list.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host.services.clear();
		Context app = RuntimeEnvironment.getApplication();
		if (!Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(
				screen + "_track_types", "array", app.getPackageName()))).contains("playlist")) {
			return;
		}
		server = serveOneTrackList();
	}

	/** The track server on this machine, serving a one-track list to an expandable playlist entry. */
	static HttpServer serveOneTrackList() throws Exception {
		URL base = new URL(RuntimeEnvironment.getApplication().getString(R.string.track_server));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
		server.createContext("/", exchange -> {
			byte[] body = "{\"items\":[{\"path\":\"one.wav\",\"title\":\"One\"}]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void opensListsAndPlaysTheFirstTrack() throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName("com.BelvaRix.Aghani." + screen).asSubclass(Activity.class)).setup().get();
		settle();
		ListView list = ((ListActivity) activity).getListView();
		String[] titles = activity.getResources().getStringArray(activity.getResources()
				.getIdentifier(screen + "_track_titles", "array", activity.getPackageName()));
		assertEquals(titles.length, list.getCount());
		assertEquals(titles[0], ((AudioItem) list.getItemAtPosition(0)).getTitle());

		shadowOf(list).performItemClick(0);
		settle();
		AudioService service = (AudioService) Host.services.get(new ComponentName(activity, AudioService.class));
		assertTrue(service.isPlaying());
		assertEquals(titles[0], service.getCurrentItem().getTitle());
		assertEquals(service.getNowPlayingText(),
				((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void stoppedBeforeItsServicesConnectItUnbindsThem() throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName("com.BelvaRix.Aghani." + screen).asSubclass(Activity.class)).create().start().stop().get();
		// onStart bound the audio and cache services; neither connection has arrived yet.
		assertEquals(2, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	/** Lets the main thread and the app's worker threads run until the app is idle. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
	}

	/**
	 * The host's service manager: creates each service once, on the main thread, and hands it the
	 * intents that the app starts it with (onStartCommand) and binds it with (onBind).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class Host extends ShadowContextImpl {
		static final Map<ComponentName, Service> services = new HashMap<>();
		private static final ArrayDeque<Intent> starts = new ArrayDeque<>();
		private static boolean delivering;
		private static int startId;

		private static Service service(Intent intent) {
			Service service = services.get(intent.getComponent());
			if (service == null) {
				// Held before onCreate, because create() then runs the main looper, whose binds to
				// this same service must find it rather than create another.
				ServiceController<? extends Service> controller;
				try {
					controller = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
							.asSubclass(Service.class), intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				service = controller.get();
				services.put(intent.getComponent(), service);
				controller.create();
			}
			return service;
		}

		@Implementation
		protected ComponentName startService(Intent intent) {
			starts.add(intent);
			new Handler(Looper.getMainLooper()).post(Host::deliver);
			return intent.getComponent();
		}

		/** Starts a test left undelivered go with it. */
		@Resetter
		public static void reset() {
			starts.clear();
		}

		/** Hands out the starts in the order they were made, also when a service's onCreate runs the looper. */
		private static void deliver() {
			if (delivering)
				return;
			delivering = true;
			try {
				while (!starts.isEmpty()) {
					Intent intent = starts.poll();
					service(intent).onStartCommand(intent, 0, ++startId);
				}
			} finally {
				delivering = false;
			}
		}

		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(),
					service(intent).onBind(intent)));
			return true;
		}
	}
}
