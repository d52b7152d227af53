/*
 * Drives Audio68007's context menu, options menu and list against a local HTTP server on the track
 * server's port, and checks the cache service's file and status and the row's state icon. setUp
 * installs a media info provider that records the last data source and clears the Host shadow's
 * static service map, so cache and audio services are built afresh. It then starts the server and
 * builds and settles the screen. Each test picks menu items by group id through contextMenu and
 * item, then calls settle so the main looper and the app's worker threads run before the asserts.
 */
package com.BelvaRix.Aghani;

import static com.BelvaRix.Aghani.ScreensTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Through a screen: the context menu caches a remote track from the track server and deletes it
 * again, the list showing its state; downloads and plays it; cancels a download; go to current
 * track scrolls to the playing track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Host.class)
public class ScreenCacheTest {
	/**
	 * The server writes this body in pieces of 1000 bytes, so its length of 20000 must stay a
	 * multiple of 1000 or the last write would run past the array.
	 */
	private static final byte[] BODY = new byte[20000];
	/** Audio68007's remote track and live stream, as its track arrays list them. */
	private static final int REMOTE = 2, LIVE = 3;

	/**
	 * Counts requests reaching the server; the handler runs on the server's thread, so the count
	 * is atomic.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	/** Pause between the server's 1000-byte pieces, in ms. */
	private volatile int pause;
	/**
	 * Written by the media info provider and read by the test thread, hence volatile.
	 */
	private volatile DataSource played;
	private HttpServer server;
	private Audio68007 screen;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Every source decodes to 60000 ms of audio; recording the source lets the
		// download-and-play test check which file the player was given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played = source;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// Services outlive a test in the static map, so clearing it makes this test create its own
		// cache and audio services.
		ScreensTest.Host.services.clear();
		// Only the port is taken from the app's track_server string; the server always binds
		// 127.0.0.1.
		URL base = new URL(RuntimeEnvironment.getApplication().getString(R.string.track_server));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
		// Any path gets the same body with its full length declared up front, written 1000 bytes
		// at a time with a pause after each; with pause 200 the 20 pieces take about 4 s, leaving
		// time to cancel.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			for (int i = 0; i < BODY.length; i += 1000) {
				out.write(BODY, i, 1000);
				out.flush();
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					// An interrupt ends the body early; the exchange is still closed below.
					break;
				}
			}
			exchange.close();
		});
		server.start();
		// setup() takes the screen through create, start and resume; settle then runs the service
		// binds posted to the main looper.
		screen = Robolectric.buildActivity(Audio68007.class).setup().get();
		settle();
		list = screen.getListView();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void contextMenuCachesTheRemoteTrackAndDeletesIt() throws Exception {
		// The live stream's menu offers no item of group 12, the group the asserts below show
		// caching a track.
		assertNull(item(contextMenu(LIVE), 12));
		ContextMenu menu = contextMenu(REMOTE);
		// Before anything is cached, the remote track's menu has no group 19 item.
		assertNull(item(menu, 19));
		// With no pause, settle lets the whole 20000-byte fetch finish before the file is read.
		screen.onContextItemSelected(item(menu, 12));
		settle();

		AudioCacheService cache = cache();
		String uri = ((AudioItem) list.getItemAtPosition(REMOTE)).getUri();
		// The cache service turns the track's URI into the path of the file it wrote.
		File file = new File(cache.getFilePath(uri));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(state(REMOTE).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, state(REMOTE).getVisibility());

		// The menu is built again because its items follow the cache state: once cached, group 12
		// is gone and group 19 deletes.
		menu = contextMenu(REMOTE);
		assertNull(item(menu, 12));
		screen.onContextItemSelected(item(menu, 19));
		settle();
		assertFalse(file.exists());
		assertEquals(CacheState.NONE, cache.getStatus(uri));
		assertEquals(View.INVISIBLE, state(REMOTE).getVisibility());
		// After deletion the caching item is offered again.
		assertNotNull(item(contextMenu(REMOTE), 12));
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromTheCachedFile() throws Exception {
		// Group 11 both caches and plays; the asserts check the cached bytes and that the player's
		// data source is the cached path.
		screen.onContextItemSelected(item(contextMenu(REMOTE), 11));
		settle();
		String uri = ((AudioItem) list.getItemAtPosition(REMOTE)).getUri();
		String path = cache().getFilePath(uri);
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		// The audio service is looked up in the Host shadow's map, keyed by its component.
		AudioService service = (AudioService) ScreensTest.Host.services.get(new ComponentName(screen, AudioService.class));
		assertTrue(service.isPlaying());
		assertEquals("Remote track", service.getCurrentItem().getTitle());
		assertEquals(DataSource.toDataSource(path), played);
		assertEquals(service.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void cancelDownloadStopsTheOneFetchAndLeavesNoFile() throws Exception {
		// With 200 ms between pieces the download is still running after one settle, which the
		// status check below relies on.
		pause = 200;
		screen.onContextItemSelected(item(contextMenu(REMOTE), 12));
		settle();
		String uri = ((AudioItem) list.getItemAtPosition(REMOTE)).getUri();
		assertEquals(CacheState.DOWNLOADING, cache().getStatus(uri));
		String path = cache().getFilePath(uri);
		// Group 13 cancels; four settles give the worker time to stop and remove what it wrote.
		screen.onContextItemSelected(item(contextMenu(REMOTE), 13));
		for (int i = 0; i < 4; i++)
			settle();
		// Exactly one request: the cancel must not lead to a second fetch.
		assertEquals(1, fetches.get());
		assertFalse(new File(path).exists());
		// Neither the finished file nor its .part file may remain.
		assertFalse(new File(path + ".part").exists());
		assertEquals(CacheState.CANCELLED, cache().getStatus(uri));
		// The rebuilt menu drops the cancel item (13) and offers caching (12) again.
		ContextMenu menu = contextMenu(REMOTE);
		assertNull(item(menu, 13));
		assertNotNull(item(menu, 12));
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingTrack() throws Exception {
		MenuItem gotoItem = new RoboMenuItem(R.id.goto_current_track);
		screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(gotoItem));
		// With nothing played yet, the go-to item only toasts no_current_track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Playing row 1 and then moving the selection to row 0 means the final selection of 1 can
		// only come from the go-to item.
		shadowOf(list).performItemClick(1);
		settle();
		list.setSelection(0);
		settle();
		screen.onOptionsItemSelected(new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(gotoItem));
		settle();
		assertEquals(1, list.getSelectedItemPosition());
	}

	/**
	 * The cache service as the Host shadow created it; null if nothing has started or bound it.
	 */
	private AudioCacheService cache() {
		return (AudioCacheService) ScreensTest.Host.services.get(new ComponentName(screen, AudioCacheService.class));
	}

	/**
	 * Builds a fresh context menu for a row as a long press would, passing position as both
	 * position and id; list.getChildAt(position) needs the first visible position to be 0.
	 */
	private ContextMenu contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
		return menu;
	}

	/**
	 * Returns the first item whose group id matches, or null; the tests tell items apart only by
	 * group.
	 */
	private static MenuItem item(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Turns the adapter position into a child index by subtracting the first visible position, so
	 * it works after scrolling as long as the row is on screen.
	 */
	private ImageView state(int position) {
		return (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.audio_state);
	}

}
