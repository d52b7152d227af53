/*
 * Robolectric tests for AudioCacheService against a local HTTP server that always answers with the
 * same 20000-byte body. Robolectric only records the services that a call starts. So settle()
 * pumps the main looper and runs each recorded FileDownloader, AudioCacheLoader or AudioCacheSaver
 * intent by hand, until none is left. A receiver registered in setUp collects every cache
 * broadcast into broadcasts, and seen() filters them by action and extra. hits counts requests,
 * which tells a reuse from a refetch. hold lets one test stall a download halfway.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.BelvaRix.Aghani.";
	/**
	 * The server sends this body in two writes of 10000 bytes each.
	 */
	private static final byte[] BODY = new byte[20000];

	private Application app;
	private HttpServer server;
	/**
	 * Rebuilt in setUp from the port the system picked, so each test has its own server address.
	 */
	private String uri;
	/**
	 * Counts every request the server handles: it stays at 1 when a cached file is reused and
	 * reaches 2 once the file has to be fetched again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/** While set, the server sends half the track and waits for it before the rest. */
	private volatile CountDownLatch hold;
	/**
	 * Filled by the receiver on the main looper, in delivery order; tests clear it to look at one
	 * phase at a time.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 asks the system for a free port, and a backlog of 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Handlers run on pool threads, so a handler blocked on hold does not stop the server from
		// taking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The length is declared up front, so the client knows the full size even while the
			// second half is held back.
			exchange.sendResponseHeaders(200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			// The flush pushes the first half out before the wait, so a download can reach
			// DOWNLOADING while the rest is stalled.
			out.write(BODY, 0, BODY.length / 2);
			out.flush();
			try {
				// The wait is capped at 5 seconds, so a test that never counts down still gets the
				// whole body.
				if (hold != null)
					hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Writing length minus half covers odd lengths too; here it is 20000 - 10000 = 10000
			// bytes.
			out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
			exchange.close();
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" })
			filter.addAction(P + "AudioCache.broadcast." + a);
		// An intent matches only if the filter holds every category it carries, so this lets
		// broadcasts that add CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Delivers the broadcasts and runs the helper services started, until none is left. */
	private void settle() {
		Intent next;
		// Each pass idles first, because a helper that has run may post broadcasts or start
		// another service; the loop stops once no started service is waiting.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedService();
			// In a do-while, continue jumps to the condition, which is false when next is null, so
			// this ends the loop.
			if (next == null)
				continue;
			String name = next.getComponent().getClassName();
			// A started intent for any other class is taken off the queue but not run.
			if (name.equals(FileDownloader.class.getName()))
				Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(next);
			else if (name.equals(AudioCacheLoader.class.getName()))
				Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(next);
			else if (name.equals(AudioCacheSaver.class.getName()))
				Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next);
		} while (next != null);
	}

	private void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, and settles on each round, because
		// deletes and cancels finish on other threads.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			settle();
		}
		// Checks once more after the loop, so a timeout fails the test instead of passing
		// silently.
		assertTrue(done.getAsBoolean());
	}

	private AudioCacheService start(String mapFile) {
		// create() runs onCreate, and play takes the name of the cache map file in app storage;
		// start settles so the loader has run before the test goes on.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.play(mapFile);
		settle();
		return service;
	}

	/**
	 * Returns the extra of each matching broadcast in the order it arrived, with null where a
	 * broadcast lacks that extra.
	 */
	private List<String> seen(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent i : broadcasts)
			if (i.getAction().equals(P + "AudioCache.broadcast." + action))
				values.add(i.getStringExtra(P + "extra." + extra));
		return values;
	}

	@Test
	public void remoteTrackIsCachedKeptAcrossRestartAndDeleted() throws Exception {
		AudioCacheService service = start("Test_cache.dat");
		// The third argument comes back as the AUTOPLAY extra on the last broadcast; the second,
		// when true, fetches again even if the track is cached.
		assertTrue(service.download(uri, false, true));
		settle();
		String path = service.getFilePath(uri);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen("STATUS_CHANGE", "STATUS"));
		assertEquals(List.of(path), seen("DOWNLOADED", "TO_PATH"));
		assertTrue(broadcasts.get(broadcasts.size() - 1).getBooleanExtra(P + "extra.AUTOPLAY", false));

		// Destroying the service and settling lets any helper it started run, so the map is on
		// disk before a new instance reads the same file.
		service.onDestroy();
		settle();
		AudioCacheService again = start("Test_cache.dat");
		assertTrue(again.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, again.getStatus(uri));
		// The screens play a track from the cache when this path holds its file.
		assertEquals(path, again.getFilePath(uri));

		assertTrue(again.deleteCache(uri));
		// The delete finishes asynchronously, so the status is polled until it drops to NONE.
		await(() -> again.getStatus(uri) == CacheState.NONE);
		assertFalse(new File(path).exists());
		assertFalse(again.isCached(uri));
		assertEquals(List.of(path), seen("DELETED", "TO_PATH"));
	}

	@Test
	public void deleteThatEndsAfterTheServiceStopsStillReportsIt() throws Exception {
		AudioCacheService service = start("Test_cache.dat");
		assertTrue(service.download(uri, false, true));
		settle();
		String path = service.getFilePath(uri);
		assertTrue(service.deleteCache(uri));
		// Destroying the service at once proves that the DELETED broadcast still comes after the
		// service has gone.
		service.onDestroy();
		await(() -> !seen("DELETED", "TO_PATH").isEmpty());
		assertFalse(new File(path).exists());
	}

	@Test
	public void cachedTrackIsReusedUnlessOverwrittenOrGone() throws Exception {
		AudioCacheService service = start("Test_cache.dat");
		service.download(uri, false, false);
		settle();
		// Cleared so that only the second call's broadcasts are checked.
		broadcasts.clear();

		assertTrue(service.download(uri, false, false));
		settle();
		assertEquals(1, hits.get());
		assertEquals(List.of(service.getFilePath(uri)), seen("ALREADY_IN_CACHE", "TO_PATH"));
		// A reused file leaves the status READY, whereas a fetch, forced or not, ends in
		// DOWNLOADED.
		assertEquals(CacheState.READY, service.getStatus(uri));

		assertTrue(service.download(uri, true, false));
		settle();
		assertEquals(List.of(service.getFilePath(uri)), seen("DOWNLOADED", "TO_PATH"));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));

		// Removing the file behind the service's back makes a plain download fetch again, so hits
		// becomes 2.
		new File(service.getFilePath(uri)).delete();
		service.download(uri, false, false);
		settle();
		assertEquals(2, hits.get());
		assertTrue(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		AudioCacheService service = start("Test_cache.dat");
		// Set before the download, so the server stalls after the first 10000 bytes.
		hold = new CountDownLatch(1);
		service.download(uri, false, false);
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		// onHandleIntent blocks until the server sends the rest, so it runs on its own thread;
		// settle would block the test thread instead.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		await(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

		service.cancelDownload(uri);
		// The cancel request that cancelDownload started is handed to the instance that is already
		// downloading, as startId 2, so it reaches that running download.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// The second half is released only after the cancel, so the download sees the cancel in
		// mid-stream.
		hold.countDown();
		worker.join(5000);
		await(() -> service.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(uri)).exists());
		// Neither the finished file nor its ".part" file may remain after a cancel.
		assertFalse(new File(service.getFilePath(uri) + ".part").exists());
	}

	@Test
	public void unreachableServerAndCorruptMapAreErrors() throws Exception {
		AudioCacheService service = start("Test_cache.dat");
		// Binding a free port and closing it gives an address that refuses connections.
		ServerSocket closed = new ServerSocket(0);
		String gone = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
		closed.close();
		service.download(gone, false, false);
		settle();
		assertEquals(CacheState.ERROR, service.getStatus(gone));
		assertFalse(new File(service.getFilePath(gone)).exists());
		assertFalse(seen("ERROR", "FILE").get(0).isEmpty());

		broadcasts.clear();
		// A map file that cannot be parsed, written to the app's private files.
		FileOutputStream out = app.openFileOutput("Bad_cache.dat", Context.MODE_PRIVATE);
		out.write("not a cache map".getBytes());
		out.close();
		service.play("Bad_cache.dat");
		settle();
		assertEquals(List.of(""), seen("ERROR", "FILE"));
		// Loading the bad map leaves the earlier ERROR status of gone in place.
		assertEquals(CacheState.ERROR, service.getStatus(gone));
	}
}
