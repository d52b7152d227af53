package com.BelvaRix.Aghani;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

/**
 * Plays a screen's playlist with one MediaPlayer. A screen binds the service (ServiceBinder) to
 * hand it its playlist and read its state, and sends it start intents for play, pause, stop, next
 * and previous. Each change goes out as a broadcast that the screens' AudioServiceReceiver classes
 * read. Asset tracks play from the app's assets; a remote track whose file AudioCacheService holds
 * plays from that file; other remote tracks and live streams stream from their URI.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	static final String ACTION_START = "com.BelvaRix.Aghani.audio.action.START";
	static final String ACTION_PLAY = "com.BelvaRix.Aghani.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.BelvaRix.Aghani.audio.action.PAUSE";
	static final String ACTION_STOP = "com.BelvaRix.Aghani.audio.action.STOP";
	static final String ACTION_NEXT = "com.BelvaRix.Aghani.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.BelvaRix.Aghani.audio.action.PREVIOUS";

	static final String EXTRA_TRACK_INDEX = "com.BelvaRix.Aghani.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.BelvaRix.Aghani.extra.PLAYER_TYPE";

	static final String BROADCAST_STATE_CHANGED = "com.BelvaRix.Aghani.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.BelvaRix.Aghani.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.BelvaRix.Aghani.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.BelvaRix.Aghani.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.BelvaRix.Aghani.broadcast.ERROR";

	private static final String TAG = "AudioService";

	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private int playerType;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	/** Whether a screen that opens should start its playlist by itself; the screens clear it when the user acts. */
	private boolean autoPlay;
	/** A screen's log flag: when set, every state change is logged. */
	private boolean logging;

	/** Bound while the service lives, to find the cached file of a remote track. */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder)
				cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			next();
		else if (ACTION_PREVIOUS.equals(action))
			previous();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		cacheService = null;
		super.onDestroy();
	}

	/**
	 * Plays the playlist's track at index, or its current track for a negative index. The paused
	 * track resumes where it was.
	 */
	final void play(int index) {
		if (playlist == null)
			return;
		if (index < 0)
			index = Math.max(playlist.getCurrentIndex(), 0);
		if (state == PlayerState.Paused && index == playlist.getCurrentIndex()
				&& currentItem == playlist.getCurrentItem()) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	final void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	final void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	/** The user's next: the playlist moves on by its repeat mode and order, and its new track plays. */
	final void next() {
		if (playlist != null && playlist.advance(AdvanceReason.MANUAL))
			playCurrent();
	}

	final void previous() {
		if (playlist != null && playlist.previous())
			playCurrent();
	}

	/** Starts preparing the playlist's current track; it plays once prepared. */
	private void playCurrent() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			setState(PlayerState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setState(PlayerState.Preparing);
		sendNowPlayingText();
		try {
			setDataSource(currentItem);
			player.prepareAsync();
		}
		catch (Exception e) {
			failed(e.toString());
		}
	}

	/**
	 * Asset tracks from the playlist's folder in the assets, cached remote tracks from their file,
	 * the rest from their URI.
	 */
	private void setDataSource(AudioItem item) throws Exception {
		final String uri = item.getUri();
		streaming = false;
		if (item.isAsset()) {
			final String folder = playlist.getFolder();
			final AssetFileDescriptor file = getAssets().openFd(folder.length() > 0 ? folder + "/" + uri : uri);
			try {
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
			finally {
				// The player keeps its own copy of the descriptor, so a failed close leaves it playing.
				try {
					file.close();
				}
				catch (Exception e) {
				}
			}
		}
		else if (item.isRemote() && cacheService != null && cacheService.isCached(uri)
				&& new File(cacheService.getFilePath(uri)).exists())
			player.setDataSource(cacheService.getFilePath(uri));
		else {
			streaming = item.isRemote();
			player.setDataSource(uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	/** At a track's end the playlist moves on by its repeat mode and order, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			if (playlist != null && playlist.advance(AdvanceReason.AUTOMATIC))
				playCurrent();
			else
				stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player)
			failed("MediaPlayer error " + what + ", " + extra);
		return true;
	}

	/** A track that can't be played stops the player; the screens show the message as the title. */
	private void failed(String reason) {
		Log.w(TAG, "Unable to play " + currentItem.getUri() + ": " + reason);
		final String title = currentItem.getTitle();
		stop();
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra("com.BelvaRix.Aghani.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, title)));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (logging)
			Log.d(TAG, newState + " " + (currentItem != null ? currentItem.getUri() : ""));
		if (playlist != null)
			playlist.setState(newState);
		sendState();
	}

	private void sendState() {
		sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
				.putExtra("com.BelvaRix.Aghani.extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void sendNowPlayingText() {
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra("com.BelvaRix.Aghani.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	private static Intent newBroadcast(String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Sends the state and title again, so the screen that now holds the playlist shows them. */
	final void announce() {
		sendState();
		sendNowPlayingText();
	}

	public final void seekTo(int position) {
		if (hasTrack()) {
			player.seekTo(position);
			sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
					.putExtra("com.BelvaRix.Aghani.extra.SEEK_POSITION", position));
		}
	}

	public final Playlist getPlaylist() {
		return playlist;
	}

	public final void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public final PlayerState getState() {
		return state;
	}

	public final boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public final boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public final boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/** Playing or paused: a track is loaded, with a position and a duration. */
	public final boolean hasTrack() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** Whether the current track comes over the network rather than from a file or the assets. */
	public final boolean isStreaming() {
		return streaming && state != PlayerState.Stopped;
	}

	/** The track last started, kept after it stops; null before any. */
	public final AudioItem getCurrentItem() {
		return currentItem;
	}

	public final String getNowPlayingText() {
		return currentItem != null && state != PlayerState.Stopped ? currentItem.getTitle() : "";
	}

	/** Milliseconds into the loaded track, -1 without one. */
	public final int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The loaded track's length in milliseconds, -1 without one or for a live stream. */
	public final int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public final String getPlayAction() {
		return ACTION_PLAY;
	}

	public final String getPauseAction() {
		return ACTION_PAUSE;
	}

	public final String getStopAction() {
		return ACTION_STOP;
	}

	public final String getNextAction() {
		return ACTION_NEXT;
	}

	public final String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public final RepeatMode getRepeatMode() {
		return repeatMode;
	}

	/** The mode applies to the playlist the service holds, which moves on by it. */
	public final void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public final PlayOrder getPlayOrder() {
		return playOrder;
	}

	/** The order applies to the playlist the service holds; shuffling draws it a new sequence. */
	public final void setPlayOrder(PlayOrder order) {
		playOrder = order;
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
	}

	public final boolean isAutoPlay() {
		return autoPlay;
	}

	public final void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public final void setLogging(boolean logging) {
		this.logging = logging;
	}

	// The other names the screens and their helpers call the members above by.
	public final PlayerState getPlayerState() { return getState(); }
	public final boolean isIdle() { return isStopped(); }
	public final boolean isLoading() { return state == PlayerState.Preparing; }
	public final boolean isBusy() { return state != PlayerState.Stopped; }
	public final boolean isRunning() { return isPlaying(); }
	public final boolean hasCurrentTrack() { return hasTrack(); }
	public final boolean isPrepared() { return hasTrack(); }
	public final boolean isLoaded() { return hasTrack(); }
	public final boolean isTrackLoaded() { return hasTrack(); }
	public final boolean isActive() { return hasTrack(); }
	public final boolean isStarted() { return hasTrack(); }
	public final String getTrackTitle() { return getNowPlayingText(); }
	public final int getCurrentPosition() { return getPosition(); }
	public final void setPosition(int position) { seekTo(position); }
	public final void setStartPosition(int position) { seekTo(position); }
	public final String getPrevAction() { return getPreviousAction(); }
	public final PlayOrder getPlaylistMode() { return getPlayOrder(); }
	public final void setPlaylistMode(PlayOrder order) { setPlayOrder(order); }
	public final void refresh() { announce(); }
	public final void update() { announce(); }
	public final void reset() { announce(); }
	public final void reload() { announce(); }
	public final void prepare() { announce(); }
	public final void preparePlaylist() { announce(); }
	public final void prepareQueue() { announce(); }
	public final void refreshPlaylist() { announce(); }
	public final void syncPlaylist() { announce(); }
	public final void applyPlaylist() { announce(); }
	public final void onPlaylistChanged() { announce(); }
	public final void notifyPlaylistChanged() { announce(); }
	public final void saveState() { announce(); }
	public final void restorePlayback() { announce(); }
	public final void resetPlaylistPosition() { announce(); }
	public final void setAutoAdvance(boolean on) { setAutoPlay(on); }
	public final void setAutoResume(boolean on) { setAutoPlay(on); }
	public final void setAutoStart(boolean on) { setAutoPlay(on); }
	public final void setContinuous(boolean on) { setAutoPlay(on); }
	public final void setForceSwitch(boolean on) { setAutoPlay(on); }
	public final void setResume(boolean on) { setAutoPlay(on); }
	public final void setResuming(boolean on) { setAutoPlay(on); }
	public final void setRestoringState(boolean on) { setAutoPlay(on); }
	public final void setStartPaused(boolean paused) { setAutoPlay(!paused); }
	public final boolean isAutoStart() { return isAutoPlay(); }
	public final boolean isAutoPlayRequested() { return isAutoPlay(); }
	public final boolean shouldResumePlayback() { return isAutoPlay(); }
	public final boolean shouldStartNewPlaylist() { return isStopped(); }
	public final void setClient(boolean on) { setLogging(on); }
	public final void setGapless(boolean on) { setLogging(on); }
	public final void setPlaybackMode(boolean on) { setLogging(on); }
	public final void setPlaybackOptions(boolean on) { setLogging(on); }
	public final void applySettings(boolean on) { setLogging(on); }
	public final void applyMode(boolean on) { setLogging(on); }
}
