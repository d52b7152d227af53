/*
 * Tests AudioService as a screen drives it. The test binds the service, wires it to a real
 * AudioCacheService and gives it the four-track list of Audio68007: two assets, a remote file and
 * a live stream. It then sends start intents through send(). The ShadowMediaPlayer provider makes
 * every source LENGTH ms long and records each source it is asked for. It can also schedule an
 * error halfway through breaksOff. The receiver collects broadcasts into heard, and heard()
 * renders each one as the action suffix followed by its extras, so a whole sequence can be checked
 * in a single assertEquals.
 */
package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String B = "com.BelvaRix.Aghani.broadcast.";
	private static final String E = "com.BelvaRix.Aghani.extra.";
	/**
	 * Every fake track lasts 1000 ms; finishTrack advances the clock by exactly this much, so the
	 * playing track reaches its end.
	 */
	private static final int LENGTH = 1000;

	private final List<Intent> heard = new ArrayList<Intent>();
	/**
	 * Each data source the player was asked to open, in order, so the last element is the track
	 * now loaded.
	 */
	private final List<DataSource> sources = new ArrayList<DataSource>();
	/**
	 * Stays null until a test sets it; equals(null) is false, so until then no source errors.
	 */
	private DataSource breaksOff;
	private Application app;
	private AudioService service;
	private AudioCacheService cache;
	private Playlist playlist;

	@Before
	public void bindAsAScreenDoes() {
		// The host's part: every track decodes to LENGTH ms of audio; an asset's file is told by its offset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
			// The error fires at 1000 / 2 = 500 ms, well inside one finishTrack call.
			if (source.equals(breaksOff))
				info.scheduleErrorAtOffset(LENGTH / 2, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		// Asset file descriptors turn into strings keyed by their offset, so each asset track gets
		// its own data source.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(B + action);
		// Some broadcasts may carry CATEGORY_DEFAULT, and a filter must hold every category an
		// intent carries, so the filter adds it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		Intent bind = new Intent("com.BelvaRix.Aghani.audio.action.START", null, app, AudioService.class);
		bind.putExtra(E + "PLAYER_TYPE", 0);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// bindService for AudioCacheService now returns this cache's binder, so AudioService talks
		// to the same instance that a later test fills through setFilePath.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
		// Screen 68007's list: two asset tracks, a remote file and a live stream.
		playlist = new PlaylistBuilder(app).setPath("Audio68007/playlist_487197_499528_68007")
				.setTrackResources(app, R.array.Audio68007_track_files, R.array.Audio68007_track_titles,
						R.array.Audio68007_track_descriptions, R.array.Audio68007_track_types)
				.build();
		service.setPlaylist(playlist);
		// Idles so that broadcasts caused by setting the playlist are delivered now and are not
		// counted by the first send.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends a start intent as the screens do, lets it run, and returns what the receivers heard. */
	private List<String> send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// An index below 0 leaves out the TRACK_INDEX extra, as for pause, next, previous and
		// stop.
		if (index >= 0)
			intent.putExtra(E + "TRACK_INDEX", index);
		heard.clear();
		// startId 1 for every call.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return heard();
	}

	private List<String> heard() {
		List<String> got = new ArrayList<String>();
		for (Intent i : heard) {
			String what = i.getAction().substring(B.length());
			// Extras are appended in a fixed order: STATE, NOW_PLAYING_TEXT, SEEK_POSITION,
			// ERROR_MESSAGE.
			if (i.hasExtra(E + "STATE"))
				what += " " + i.getStringExtra(E + "STATE");
			if (i.hasExtra(E + "NOW_PLAYING_TEXT"))
				what += " " + i.getStringExtra(E + "NOW_PLAYING_TEXT");
			if (i.hasExtra(E + "SEEK_POSITION"))
				what += " " + i.getIntExtra(E + "SEEK_POSITION", -1);
			if (i.hasExtra(E + "ERROR_MESSAGE"))
				what += " " + i.getStringExtra(E + "ERROR_MESSAGE");
			got.add(what);
		}
		return got;
	}

	private String playing() {
		// The title while a track plays; otherwise the state name, such as "Stopped".
		return service.isPlaying() ? service.getNowPlayingText() : service.getState().name();
	}

	/** Lets the playing track run to its end. */
	private void finishTrack() {
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops() {
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
				"STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertTrue(service.isPlaying());
		assertEquals(LENGTH, service.getDuration());

		assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
		heard.clear();
		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("POSITION_CHANGED 400"), heard());
		// Play on the paused track resumes it where it was.
		assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertEquals(400, service.getPosition());

		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 2",
				"STATE_CHANGED Playing"), send(service.getNextAction(), -1));
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		send(service.getPreviousAction(), -1);
		assertEquals("Track 1", playing());

		assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
		// After a stop the position reads -1 and the now-playing text is empty.
		assertEquals(-1, service.getPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void eachKindOfTrackPlaysFromItsSource() throws Exception {
		send(service.getPlayAction(), 0);
		assertFalse(service.isStreaming());
		String remote = playlist.getUri(2);
		send(service.getPlayAction(), 2);
		assertTrue(service.isStreaming());
		// The remote track streams from its own URI.
		assertEquals(DataSource.toDataSource(remote), sources.get(sources.size() - 1));
		send(service.getPlayAction(), 3);
		assertTrue(service.isStreaming());

		// Once AudioCacheService holds the remote file, the track plays from it.
		File file = new File(app.getCacheDir(), "remote.wav");
		file.createNewFile();
		cache.setFilePath(remote, file.getPath());
		// Sends the broadcast AudioCacheService sends when a file is done, with FROM_URI and
		// TO_PATH, so that AudioService plays track 2 from the file.
		app.sendBroadcast(new Intent(AudioCacheService.ACTION_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(E + "FROM_URI", remote).putExtra(E + "TO_PATH", file.getPath()));
		shadowOf(Looper.getMainLooper()).idle();
		send(service.getPlayAction(), 2);
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		// With OFF, next on the last track and previous on the first stay put, ending the last
		// track stops, and ending any other track moves on.
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 3);
		send(service.getNextAction(), -1);
		assertEquals("Live stream", playing());
		finishTrack();
		assertEquals("Stopped", playing());
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals("Track 1", playing());
		finishTrack();
		assertEquals("Track 2", playing());

		// ONE_TRACK replays the track when it ends, but a manual next still moves to the following
		// track.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("Track 2", playing());
		send(service.getNextAction(), -1);
		assertEquals("Remote track", playing());

		// ALL_TRACKS wraps both ways: ending track 3 goes to 0, previous from 0 goes to 3, and
		// next from 3 goes to 0.
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		finishTrack();
		assertEquals("Track 1", playing());
		send(service.getPreviousAction(), -1);
		assertEquals("Live stream", playing());
		send(service.getNextAction(), -1);
		assertEquals("Track 1", playing());
	}

	@Test
	public void shuffledNextPlaysEveryTrackOnce() {
		// Starts from index 1; after four next presses the set of titles seen must hold all four
		// tracks.
		send(service.getPlayAction(), 1);
		service.setPlayOrder(PlayOrder.SHUFFLE);
		Set<String> played = new HashSet<String>();
		for (int i = 0; i < 4; i++) {
			played.add(playing());
			send(service.getNextAction(), -1);
		}
		assertEquals(Set.of("Track 1", "Track 2", "Remote track", "Live stream"), played);
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		// Opening the remote source throws, so play ends in Stopped plus an ERROR broadcast, and
		// the duration reads -1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("gone"));
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Remote track",
				"STATE_CHANGED Stopped", "ERROR Unable to play Remote track"), send(service.getPlayAction(), 2));
		assertEquals(-1, service.getDuration());

		// The stream breaks off while it plays.
		breaksOff = DataSource.toDataSource(playlist.getUri(3));
		send(service.getPlayAction(), 3);
		finishTrack();
		// The error scheduled at 500 ms fires during finishTrack and gives the same Stopped and
		// ERROR pair.
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Live stream"), heard());
	}
}
