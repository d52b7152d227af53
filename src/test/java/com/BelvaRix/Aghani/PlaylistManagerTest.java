/*
 * Tests the playlist managers of Audio68007 and Audio68008. Each test calls onHandleIntent or
 * onStartCommand directly, with action strings built from the screen name. Results are read from
 * the last broadcast, from the static readStatus and from the current playlist that
 * setCurrentPlaylist and getCurrentPlaylist share. It also checks a playlist built to shuffle and
 * the expansion of a list entry fetched from a local HTTP server on the port of track_server.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Audio68007's manager (a plain list) and Audio68008's (a list with an entry that expands); a
 * playlist built to shuffle.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.BelvaRix.Aghani.PlaylistManager.extra.";
	private Application app;
	private HttpServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Only the expansion test creates a server.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds "com.BelvaRix.Aghani.<screen>.PlaylistManager.action.<action>" with a FILENAME extra,
	 * which may be null, as for CANCEL.
	 */
	private Intent intent(String screen, String action, String filename) {
		return new Intent("com.BelvaRix.Aghani." + screen + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent load(String filename, long maxAge) {
		// Loading always goes through Audio68007's action, with the maximum file age in
		// milliseconds.
		return intent("Audio68007", "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent lastBroadcast() {
		// The shadow records every broadcast since the test began; the last one is the newest
		// result.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private Playlist fromArrays(String screen, boolean withTracks) {
		// Named "<screen>/playlist_<screen>", optionally filled from the Audio68007 arrays,
		// SEQUENTIAL with ALL_TRACKS.
		PlaylistBuilder builder = new PlaylistBuilder(app).setName(screen + "/playlist_" + screen);
		if (withTracks) {
			builder.setResources(app, R.array.Audio68007_track_files, R.array.Audio68007_track_titles,
					R.array.Audio68007_track_descriptions, R.array.Audio68007_track_types);
		}
		return builder.setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.ALL_TRACKS).build();
	}

	@Test
	public void playlistBuiltToShuffleFollowsItsShuffleSequence() {
		Playlist shuffled = new PlaylistBuilder(app).setName("Audio68007/playlist_Audio68007")
				.setResources(app, R.array.Audio68007_track_files, R.array.Audio68007_track_titles,
						R.array.Audio68007_track_descriptions, R.array.Audio68007_track_types)
				.setPlayOrder(PlayOrder.SHUFFLE).build();
		int[] played = new int[4];
		for (int i = 0; i < 4; i++) {
			// Each of four manual steps succeeds and lands on the next index of order; a fifth
			// returns false.
			assertTrue(shuffled.next(AdvanceReason.MANUAL));
			played[i] = shuffled.getCurrentIndex();
		}
		assertFalse(shuffled.next(AdvanceReason.MANUAL));
		assertArrayEquals(shuffled.order, played);
		Arrays.sort(played);
		// Sorted, the indexes visited are exactly 0 to 3, so each track plays once.
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, played);
	}

	@Test
	public void savedPlaylistLoadsBackFresh() {
		Playlist built = fromArrays("Audio68007", true);
		// Index 2 is saved and comes back as the current item, "Remote track".
		built.setCurrentIndex(2);
		Audio68007_PlaylistManager.setCurrentPlaylist(built);
		Audio68007_PlaylistManager manager = Robolectric.setupService(Audio68007_PlaylistManager.class);
		manager.onHandleIntent(intent("Audio68007", "SAVE", "Audio68007_playlist.json"));
		assertEquals(Audio68007_PlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());

		Audio68007_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is 24 hours, far older than a file just written, so it loads FRESH.
		manager.onHandleIntent(load("Audio68007_playlist.json", 86400000L));
		assertEquals(Audio68007_PlaylistManager.BROADCAST_PLAYLIST_LOADED, lastBroadcast().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio68007_PlaylistManager.readStatus(app));
		Playlist loaded = Audio68007_PlaylistManager.getCurrentPlaylist();
		// An equal playlist but a new object, so it was read back from the file.
		assertTrue(loaded.isSameAs(built) && loaded != built);
		assertEquals(4, loaded.size());
		// The folder is the part of the name before the slash.
		assertEquals("Audio68007", loaded.getFolder());
		assertEquals("track1.wav", loaded.getUri(0));
		// The live entry's URI is the track_server string plus "live"; it is live and not
		// cacheable, whereas the remote entry is cacheable.
		assertEquals(app.getString(R.string.track_server) + "live", loaded.getUri(3));
		assertTrue(loaded.getItem(3).getType().isLive() && !loaded.getItem(3).isCacheable());
		assertTrue(loaded.getItem(2).isCacheable());
		assertEquals("Remote track", loaded.getCurrentItem().getTitle());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
	}

	@Test
	public void loadChecksAgeAndFileAndStatusReadsBack() throws Exception {
		Audio68007_PlaylistManager.setCurrentPlaylist(fromArrays("Audio68007", true));
		Audio68007_PlaylistManager manager = Robolectric.setupService(Audio68007_PlaylistManager.class);
		manager.onHandleIntent(intent("Audio68007", "SAVE", "aged.json"));
		// The sleep makes the file older than the 5 ms limit used next.
		Thread.sleep(20);

		manager.onHandleIntent(load("aged.json", 5));
		assertEquals(Audio68007_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
		// Too old gives NOT_LOADED with STATUS "STALE", while a limit of 0 loads it as FRESH.
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		manager.onHandleIntent(load("aged.json", 0));
		assertEquals(PlaylistStatus.FRESH, Audio68007_PlaylistManager.readStatus(app));

		manager.onHandleIntent(load("missing.json", 86400000L));
		// A missing file gives NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio68007_PlaylistManager.readStatus(app));
		// The status outlives the service instance.
		manager.onDestroy();
		// readStatus still returns NOT_FOUND after onDestroy, so the status is not kept in the
		// instance.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio68007_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsTheLoad() {
		Audio68007_PlaylistManager.setCurrentPlaylist(fromArrays("Audio68007", true));
		Audio68007_PlaylistManager manager = Robolectric.setupService(Audio68007_PlaylistManager.class);
		manager.onHandleIntent(intent("Audio68007", "SAVE", "cancel.json"));
		// A cancel sent before the load still stops it: the load reports ERROR with
		// CANCELLED_LOADING.
		manager.onStartCommand(intent("Audio68007", "CANCEL", null), 0, 1);
		manager.onHandleIntent(load("cancel.json", 0));
		assertEquals(Audio68007_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio68007_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandAfterACancelReportsTheCancelOnce() {
		Playlist base = fromArrays("Audio68007", false);
		Audio68007_PlaylistManager.setCurrentPlaylist(base);
		Audio68007_PlaylistManager manager = Robolectric.setupService(Audio68007_PlaylistManager.class);
		manager.onStartCommand(intent("Audio68007", "CANCEL", null), 0, 1);
		// Counted before the expand, so exactly one more broadcast must follow.
		int sent = shadowOf(app).getBroadcastIntents().size();
		manager.onHandleIntent(intent("Audio68007", "EXPAND", "Audio68007_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio68007_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio68007_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio68007_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio68007_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(Audio68007_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
		assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio68007_PlaylistManager.readStatus(app));
		// The cancelled expand leaves the same playlist object in place.
		assertTrue(Audio68007_PlaylistManager.getCurrentPlaylist() == base);
	}

	@Test
	public void onlyAListWithAPlaylistEntryExpands() throws Exception {
		// Only the Audio68008 arrays hold an entry that expands.
		assertFalse(Playlist.isExpandable(app, R.array.Audio68007_track_types, R.array.Audio68007_track_files));
		assertTrue(Playlist.isExpandable(app, R.array.Audio68008_track_types, R.array.Audio68008_track_files));

		Intent expand = intent("Audio68008", "EXPAND", "Audio68008_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio68008_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio68008_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio68008_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio68008_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		Audio68008_PlaylistManager.setCurrentPlaylist(fromArrays("Audio68008", false));
		Audio68008_PlaylistManager manager = Robolectric.setupService(Audio68008_PlaylistManager.class);

		// No server: the list cannot be fetched.
		manager.onHandleIntent(expand);
		// With no server listening, the fetch fails with ERROR_EXPANDING.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio68008_PlaylistManager.readStatus(app));

		URL base = new URL(app.getString(R.string.track_server));
		// Bound to the port in track_server, so the expansion reaches this server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
		server.createContext("/list.json", exchange -> {
			// Two items: "one.wav" is relative, and the second has an absolute URI and its own
			// artist; the album applies to the list.
			byte[] body = ("{\"album\":\"Live set\",\"items\":[{\"path\":\"one.wav\",\"title\":\"One\"},"
					+ "{\"path\":\"http://127.0.0.1:1/two.wav\",\"title\":\"Two\",\"artist\":\"B\"}]}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		manager.onHandleIntent(expand);
		// SAVE_AFTER_EXPANDING is true, so the status ends as SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio68008_PlaylistManager.readStatus(app));
		Playlist expanded = Audio68008_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("track2.wav", expanded.getUri(1));
		// The fetched items sit at indexes 2 and 3; the relative path is resolved against the
		// server base, and index 4 is past the end.
		assertEquals(base + "one.wav", expanded.getUri(2));
		assertEquals("Live set", expanded.getItem(2).getAlbum());
		assertEquals("B", expanded.getItem(3).getArtist());
		assertTrue(expanded.getItem(3).isCacheable());
		assertNull(expanded.getItem(4));
	}
}
