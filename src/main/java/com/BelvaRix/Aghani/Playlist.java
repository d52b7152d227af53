package com.BelvaRix.Aghani;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its place in them: the current track, the play order (a
 * shuffle keeps its own sequence of indexes), the repeat mode and the player state. Its id is the
 * screen's playlist path, such as "Audio68007/playlist_487197_499528_68007"; the part before the
 * last '/' is the asset folder of its tracks. Two playlists are the same playlist when their ids
 * are equal; PlaylistBuilder makes them and PlaylistStore saves and loads them.
 */
public class Playlist {
	private static final boolean DEBUG = false;
	private static final Random RANDOM = new Random();

	String id;
	String title;
	String owner;
	String description;
	String source;
	String artwork;
	String artist;
	String album;
	String category;
	String language;
	Date created = new Date();
	long updated;
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	int[] order;
	volatile PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	volatile RepeatMode repeatMode = RepeatMode.OFF;
	volatile PlayerState playerState = PlayerState.Stopped;
	volatile int currentIndex = -1;
	int playbackPosition;

	Playlist() {
		updated = created.getTime();
	}

	/** True when any entry of the track types array names a kind that has to be expanded. */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(trackTypesResId);
		int count = Math.min(types.length, resources.getStringArray(filesResId).length);
		for (int i = 0; i < count; i++) {
			if (StreamDescriptor.parse(types[i]).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	static boolean isBundled(Context context, int trackTypesResId, int filesResId) {
		return isExpandable(context, trackTypesResId, filesResId);
	}

	// Comparisons keep no state between calls, so there is nothing to prepare or reset before them.
	static void prepare() {
	}

	static void prepareCompare() {
	}

	static void prepareComparison() {
	}

	static void prepareForSync() {
	}

	static void prepareSync() {
	}

	static void prepareTrackMatching() {
	}

	static void checkConsistency() {
	}

	static void checkState() {
	}

	static void reset() {
	}

	static void resetCache() {
	}

	static void clearCache() {
	}

	static boolean isDebug() {
		return DEBUG;
	}

	static boolean isDebugEnabled() {
		return DEBUG;
	}

	static boolean isVerbose() {
		return DEBUG;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return id;
	}

	/** The asset folder: the id up to its last '/', or "" when it has none. */
	public String getFolder() {
		int slash = id == null ? -1 : id.lastIndexOf('/');
		return slash < 0 ? "" : id.substring(0, slash);
	}

	public String getAudioFolder() {
		return getFolder();
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getDescription() {
		return description;
	}

	public String getSource() {
		return source;
	}

	public String getArtwork() {
		return artwork;
	}

	public String getImage() {
		return artwork;
	}

	public String getCoverArt() {
		return artwork;
	}

	public String getArtist() {
		return artist;
	}

	public String getAuthor() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getCategory() {
		return category;
	}

	public String getLanguage() {
		return language;
	}

	public Date getCreated() {
		return created;
	}

	public long getUpdated() {
		return updated;
	}

	public long getTimestamp() {
		return updated;
	}

	public List<AudioItem> getItems() {
		return new ArrayList<AudioItem>(items);
	}

	public List<AudioItem> getTracks() {
		return getItems();
	}

	public int size() {
		return items.size();
	}

	public int getCount() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean hasIndex(int index) {
		return isValidIndex(index);
	}

	public boolean canPlay(int index) {
		return isValidIndex(index);
	}

	public boolean isPlayable(int index) {
		return isValidIndex(index);
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem get(int index) {
		return getItem(index);
	}


	/** The URI of the item at index, or null when there is none. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public String getEntry(int index) {
		return getUri(index);
	}

	public String getEntryAt(int index) {
		return getUri(index);
	}

	public String getUriAt(int index) {
		return getUri(index);
	}

	public String getUrl(int index) {
		return getUri(index);
	}

	public String getItemUri(int index) {
		return getUri(index);
	}

	public String getItemUrl(int index) {
		return getUri(index);
	}

	public String getItemKey(int index) {
		return getUri(index);
	}

	public String getTrackKey(int index) {
		return getUri(index);
	}

	public String getTrackPath(int index) {
		return getUri(index);
	}

	/** The index of the first item that is the same track as item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfItem(AudioItem item) {
		return indexOf(item);
	}

	/** The index of the first item with this URI, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri())) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		return indexOfUri(uri);
	}

	public int indexOfUrl(String url) {
		return indexOfUri(url);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getCurrentTrackIndex() {
		return currentIndex;
	}

	public int getCurrentTrack() {
		return currentIndex;
	}

	/** The current item, or null when no track is current. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Makes index current when the list holds it; any other index leaves the current track. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public void select(int index) {
		setCurrentIndex(index);
	}

	public boolean isCurrentIndex(int index) {
		return index >= 0 && index == currentIndex;
	}

	public boolean isCurrent(int index) {
		return isCurrentIndex(index);
	}

	public boolean isCurrentTrack(int index) {
		return isCurrentIndex(index);
	}

	public int getPlaybackPosition() {
		return playbackPosition;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (repeatMode != null) {
			this.repeatMode = repeatMode;
		}
	}

	public PlayOrder getPlayOrder() {
		return playOrder;
	}

	public PlayOrder getPlaylistMode() {
		return playOrder;
	}

	public PlayOrder getShuffle() {
		return playOrder;
	}

	public void setPlayOrder(PlayOrder playOrder) {
		if (playOrder != null) {
			this.playOrder = playOrder;
		}
	}

	public void setOrder(PlayOrder playOrder) {
		setPlayOrder(playOrder);
	}

	public void setPlaylistMode(PlayOrder playOrder) {
		setPlayOrder(playOrder);
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public PlayerState getState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		if (state != null) {
			playerState = state;
		}
	}

	public void setState(PlayerState state) {
		setPlayerState(state);
	}

	/**
	 * Draws a new shuffle sequence. The current track comes first, so the one playing goes on and
	 * the others follow in random order.
	 */
	public synchronized void shuffle() {
		int n = items.size();
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++) {
			sequence[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			int j = RANDOM.nextInt(i + 1);
			int t = sequence[i];
			sequence[i] = sequence[j];
			sequence[j] = t;
		}
		for (int i = 0; i < n; i++) {
			if (sequence[i] == currentIndex) {
				sequence[i] = sequence[0];
				sequence[0] = currentIndex;
			}
		}
		order = sequence;
	}

	// The sequence the tracks play in: the shuffle's while shuffling (drawn when these tracks have
	// none yet, as in a playlist built or loaded with SHUFFLE), else the list's own.
	private int[] sequence() {
		int n = items.size();
		if (playOrder == PlayOrder.SHUFFLE) {
			if (order == null || order.length != n) {
				shuffle();
			}
			return order;
		}
		int[] sequence = new int[n];
		for (int i = 0; i < n; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	private int position(int[] sequence) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == currentIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. At the end of a track (AUTOMATIC) with repeat
	 * ONE_TRACK the current track stays. Past the last track the list starts over only with repeat
	 * ALL_TRACKS. Returns false when no track follows, leaving the current track as it was.
	 */
	public synchronized boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int[] sequence = sequence();
		int next = position(sequence) + 1;
		if (next >= sequence.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = sequence[next];
		return true;
	}

	public boolean next(AdvanceReason reason) {
		return advance(reason);
	}

	public boolean moveToNext(AdvanceReason reason) {
		return advance(reason);
	}

	public boolean moveNext(AdvanceReason reason) {
		return advance(reason);
	}

	/**
	 * Moves to the track before the current one in play order; before the first track the list
	 * wraps to its last only with repeat ALL_TRACKS. Returns false when no track comes before.
	 */
	public synchronized boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int[] sequence = sequence();
		int prior = position(sequence) - 1;
		if (prior < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			prior = sequence.length - 1;
		}
		currentIndex = sequence[prior];
		return true;
	}

	public boolean moveToPrevious() {
		return previous();
	}

	public boolean movePrevious() {
		return previous();
	}

	/** Same playlist: another copy of the same screen's list, however its tracks or place differ. */
	public boolean isSameAs(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	public boolean matches(Playlist other) {
		return isSameAs(other);
	}

	public boolean isSame(Playlist other) {
		return isSameAs(other);
	}

	public boolean isSamePlaylist(Playlist other) {
		return isSameAs(other);
	}

	public boolean isEqualTo(Playlist other) {
		return isSameAs(other);
	}

	public boolean sameAs(Playlist other) {
		return isSameAs(other);
	}

	public boolean isSameList(Playlist other) {
		return isSameAs(other);
	}

	public boolean hasSameTracks(Playlist other) {
		return isSameAs(other);
	}

	public boolean hasSameItems(Playlist other) {
		return isSameAs(other);
	}

	public boolean hasSameContent(Playlist other) {
		return isSameAs(other);
	}

	public boolean isSameContent(Playlist other) {
		return isSameAs(other);
	}

	public boolean includes(Playlist other) {
		return isSameAs(other);
	}

	public boolean contains(Playlist other) {
		return isSameAs(other);
	}

	public boolean isPlayingFrom(Playlist other) {
		return isSameAs(other);
	}

	// Given as an Object, a playlist matches only itself.
	public boolean isSameAs(Object other) {
		return this == other;
	}

	public boolean matches(Object other) {
		return this == other;
	}

	public boolean sameAs(Object other) {
		return this == other;
	}

	public boolean isSameInstance(Object other) {
		return this == other;
	}

	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	public boolean isIdenticalTo(Playlist other) {
		return this == other;
	}

	/** Another copy of this same playlist, which the caller takes over in place of its own. */
	public boolean differsFrom(Playlist other) {
		return other != this && isSameAs(other);
	}

	public boolean isDifferent(Playlist other) {
		return differsFrom(other);
	}

	public boolean needsUpdate(Playlist other) {
		return differsFrom(other);
	}

	public boolean shouldReplaceWith(Playlist other) {
		return differsFrom(other);
	}

	/** Same playlist played in the same order, the same shuffle sequence included. */
	public boolean hasSameOrder(Playlist other) {
		return isSameAs(other) && playOrder == other.playOrder && Arrays.equals(sequence(), other.sequence());
	}

	public boolean isSameOrder(Playlist other) {
		return hasSameOrder(other);
	}

	public boolean matchesOrder(Playlist other) {
		return hasSameOrder(other);
	}

	public boolean sharesShuffleOrder(Playlist other) {
		return hasSameOrder(other);
	}

	public boolean sharesShuffleWith(Playlist other) {
		return hasSameOrder(other);
	}
}
