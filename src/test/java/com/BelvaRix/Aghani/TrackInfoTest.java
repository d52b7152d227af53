/*
 * Runs the three metadata tasks the way a screen does: MetadataFetchTask on a live stream URL,
 * MetadataLoadTask on an asset descriptor, and FileInfoTask on a path or URL. Each listener call
 * is recorded, in order, in Calls. Live streams come from StreamServer on a local HttpServer, and
 * each server is stopped after its test. Tags come from ShadowMediaMetadataRetriever, keyed by the
 * same DataSource the task builds. The tests cover success, an error code followed by empty info,
 * and cancelling before the result is delivered.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/** What a task's listener received, in order. */
	static final class Calls implements TrackLoadListener3, TrackInfoListener2 {
		/**
		 * onError records only the code, so a failure shows up as the code followed by whatever
		 * the task delivers next.
		 */
		final List<Object> got = new ArrayList<Object>();
		@Override public void onLoaded(StreamMetadata metadata) { got.add(metadata); }
		@Override public void onError(String url, int code) { got.add(code); }
		@Override public void onTrackInfo(TrackInfo info) { got.add(info); }
	}

	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	@After
	public void stopServers() {
		for (HttpServer server : servers) server.stop(0);
	}

	private HttpServer server() throws Exception {
		// Port 0 lets the system choose a free port; tests read it back through
		// getAddress().getPort().
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// StreamServer needs exchanges to run in parallel: each stream exchange only ends when its
		// client leaves, and the status page must still answer.
		http.setExecutor(Executors.newCachedThreadPool());
		servers.add(http);
		return http;
	}

	/** Runs the task as a screen does, then lets the UI thread take its result. */
	private static AsyncTask run(AsyncTask task, Object param, boolean cancelBeforeDelivery) throws Exception {
		task.execute(param);
		// get blocks until the background work is done, so a cancel on the next line comes after
		// the work but before delivery.
		task.get();
		if (cancelBeforeDelivery) task.cancel(true);
		// Delivery is posted to the main looper; idling it runs the result callback, or
		// onCancelled instead if the task was cancelled.
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	/** A screen's asset track, opened as the screen opens it; the host knows its tags. */
	private static AssetFileDescriptor track(String... tags) throws Exception {
		AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio68007/track1.wav");
		// A task opening the same asset yields an equal DataSource, so it finds the metadata added
		// here.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// Arguments come in key and value pairs; each key is parsed as an int, so an odd count
		// would overrun the array.
		for (int i = 0; i < tags.length; i += 2)
			ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(tags[i]), tags[i + 1]);
		return fd;
	}

	@Test
	public void liveStreamGetsItsServersMetadata() throws Exception {
		HttpServer http = server();
		// 128 kbps is 16000 bytes a second, so the 960000-byte file plays for 60 s, and Song A
		// stays the current title for the whole test.
		new StreamServer(http, "/stream", new byte[16000 * 60], 128, 32, "Song A, live", "Song B");
		http.start();
		int port = http.getAddress().getPort();
		// Three listeners tune in, from two addresses.
		List<Socket> listeners = new ArrayList<Socket>();
		for (String from : new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.2" }) {
			Socket listener = new Socket("127.0.0.1", port, InetAddress.getByName(from), 0);
			listener.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
			// Reading one byte waits until the server has counted this listener, so the fetch sees
			// all three.
			listener.getInputStream().read();
			listeners.add(listener);
		}

		Calls calls = new Calls();
		run(new MetadataFetchTask(calls), "http://127.0.0.1:" + port + "/stream", false);
		for (Socket listener : listeners) listener.close();

		assertEquals(1, calls.got.size());
		StreamMetadata m = (StreamMetadata) calls.got.get(0);
		// Three clients are connected, the status is always 1, the peak is 3, the maximum is 32,
		// there are 2 unique addresses and the bitrate is 128.
		assertEquals(Arrays.asList(3, 1, 3, 32, 2, 128), Arrays.asList(m.getCurrentListeners(),
				m.getStreamStatus(), m.getPeakListeners(), m.getMaxListeners(), m.getUniqueListeners(),
				m.getBitrate()));
		assertEquals("Song A, live", m.getSongTitle());
	}

	@Test
	public void assetAndFileTracksGetTheirTags() throws Exception {
		// No artist tag: the album artist stands in.
		Calls calls = new Calls();
		// One Calls is shared, so got holds the asset info first and then the file info.
		run(new MetadataLoadTask(calls), track("7", "Title", "13", "Band", "1", "Album", "8", "1999"), false);
		String remote = "http://127.0.0.1:1/remote.mp3";
		// The remote URL is keyed as a plain string; no album is given, so the album comes back
		// null.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		run(new FileInfoTask(calls), remote, false);

		TrackInfo asset = (TrackInfo) calls.got.get(0);
		assertEquals(Arrays.asList("Band", "Album", "1999"),
				Arrays.asList(asset.getArtist(), asset.getAlbum(), asset.getYear()));
		TrackInfo file = (TrackInfo) calls.got.get(1);
		assertEquals(Arrays.asList("Singer", null, "2001"),
				Arrays.asList(file.getArtist(), file.getAlbum(), file.getYear()));
	}

	@Test
	public void failuresReportTheirCodeThenShowEmptyInfo() throws Exception {
		HttpServer other = server();
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		String notShoutcast = "http://127.0.0.1:" + other.getAddress().getPort() + "/stream";
		String noServer = "http://127.0.0.1:1/stream";
		// Each case pairs a source with its expected code: an unparsable URL gives -1, nothing
		// listening on port 1 gives -2, and an HTML page with no status line gives -3.
		for (Object[] c : new Object[][] { { "no url", -1 }, { noServer, -2 }, { notShoutcast, -3 } }) {
			Calls calls = new Calls();
			run(new MetadataFetchTask(calls), c[0], false);
			assertEquals(Arrays.asList(c[1], StreamMetadata.empty()), calls.got);
		}

		// Tags the host can't read.
		AssetFileDescriptor broken = track();
		// The retriever throws for these sources; the list then holds only two empty infos, so
		// neither tag task reports an error.
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(broken.getFileDescriptor(), broken.getStartOffset(), broken.getLength()),
				new RuntimeException("bad file"));
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(noServer, null),
				new IllegalArgumentException("no server"));
		Calls calls = new Calls();
		run(new MetadataLoadTask(calls), broken, false);
		run(new FileInfoTask(calls), noServer, false);
		assertEquals(Arrays.asList(TrackInfo.empty(), TrackInfo.empty()), calls.got);
	}

	@Test
	public void cancelledTasksDeliverNothing() throws Exception {
		Calls calls = new Calls();
		// All three are cancelled before delivery, including the stream fetch on a closed port,
		// which would otherwise report an error.
		AsyncTask stream = run(new MetadataFetchTask(calls), "http://127.0.0.1:1/stream", true);
		AsyncTask asset = run(new MetadataLoadTask(calls), track("7", "Title"), true);
		AsyncTask file = run(new FileInfoTask(calls), "/sdcard/track.mp3", true);
		assertTrue(stream.isCancelled() && asset.isCancelled() && file.isCancelled());
		// Nothing reaches the listener, whether a result or an error code.
		assertTrue(calls.got.isEmpty());
	}
}
