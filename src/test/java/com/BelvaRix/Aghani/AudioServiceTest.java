package com.BelvaRix.Aghani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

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
	private static final int LENGTH = 1000;

	private final List<Intent> heard = new ArrayList<Intent>();
	private Context app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bindAsAScreenDoes() {
		// The host's part: every track decodes to LENGTH ms of audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		app = RuntimeEnvironment.getApplication(); org.robolectric.shadows.ShadowLog.stream = System.out;
		IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
		for (String action : new String[] { "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(B + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter);
		Intent bind = new Intent("com.BelvaRix.Aghani.audio.action.START", null, app, AudioService.class);
		bind.putExtra(E + "PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
		// Screen 68007's list: two asset tracks, a remote file and a live stream.
		playlist = new PlaylistBuilder(app).setPath("Audio68007/playlist_487197_499528_68007")
				.setTrackResources(app, R.array.Audio68007_track_files, R.array.Audio68007_track_titles,
						R.array.Audio68007_track_descriptions, R.array.Audio68007_track_types)
				.build();
		service.setPlaylist(playlist);
	}

	/** Sends a start intent as the screens do, lets it run, and returns what the receivers heard. */
	private List<String> send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra(E + "TRACK_INDEX", index);
		heard.clear();
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return heard();
	}

	private List<String> heard() {
		List<String> got = new ArrayList<String>();
		for (Intent i : heard) {
			String what = i.getAction().substring(B.length());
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
		return service.isPlaying() ? service.getNowPlayingText() : service.getState().name();
	}

	/** Lets the playing track run to its end. */
	private void finishTrack() {
		heard.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
	}

	@Test
	public void playsPausesResumesSkipsSeeksAndStops() {
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0",
				"STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertTrue(service.isPlaying());
		assertEquals(LENGTH, service.getDuration());
		assertTrue(service.isStreaming());

		assertEquals(List.of("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
		service.seekTo(400);
		assertEquals(List.of("POSITION_CHANGED 400"), heard());
		assertEquals(400, service.getPosition());
		// Play on the paused track resumes it where it was.
		assertEquals(List.of("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		assertEquals(400, service.getPosition());

		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
				"STATE_CHANGED Playing"), send(service.getNextAction(), -1));
		assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
		send(service.getPreviousAction(), -1);
		assertEquals("Track 0", playing());

		assertEquals(List.of("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
		assertEquals(-1, service.getPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
		service.setRepeatMode(RepeatMode.OFF);
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals("Track 2", playing());
		finishTrack();
		assertEquals("Stopped", playing());
		send(service.getPlayAction(), 0);
		send(service.getPreviousAction(), -1);
		assertEquals("Track 0", playing());
		finishTrack();
		assertEquals("Track 1", playing());

		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("Track 1", playing());
		send(service.getNextAction(), -1);
		assertEquals("Track 2", playing());

		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals("Track 0", playing());
		send(service.getPreviousAction(), -1);
		assertEquals("Track 2", playing());
		send(service.getNextAction(), -1);
		assertEquals("Track 0", playing());
	}

	@Test
	public void shuffledNextPlaysEveryTrackOnce() {
		service.setPlayOrder(PlayOrder.SHUFFLE);
		send(service.getPlayAction(), 0);
		Set<String> played = new HashSet<String>();
		played.add(playing());
		send(service.getNextAction(), -1);
		played.add(playing());
		send(service.getNextAction(), -1);
		played.add(playing());
		assertEquals(Set.of("Track 0", "Track 1", "Track 2"), played);
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/track1.mp3"), new IOException("gone"));
		assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 1",
				"STATE_CHANGED Stopped", "ERROR Unable to play Track 1"), send(service.getPlayAction(), 1));
		assertEquals("Stopped", playing());
		assertEquals(-1, service.getDuration());
	}
}
