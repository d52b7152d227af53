/*
 * Builds a Playlist from preset fields plus a queue of four-string track entries. The setters
 * write straight into one Playlist object, and addTracks and its variants only queue entries;
 * build() then turns them into AudioItems in queue order, downloading and parsing any entry whose
 * type needs expanding, and returns that same object. The track server address is static, so every
 * builder shares it. cancel() may come from another thread: build() checks the volatile state
 * between entries and fetch() checks it after each read, and any cancel or I/O failure makes
 * build() return null.
 */
package com.BelvaRix.Aghani;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Makes a Playlist. A screen gives it the playlist's id, its modes and the four track arrays
 * (files, titles, descriptions, types); a PlaylistManager gives it the fields of the playlist
 * to expand and the arrays' contents. build() turns each array entry into a track, and an entry
 * whose type is "playlist" into the tracks of the list it points at (see TrackListParser),
 * fetched there and then; a cancel stops it between fetches.
 *
 * A remote entry (any type but "asset") that is not a full address is taken relative to the
 * track server, the string resource track_server.
 */
public class PlaylistBuilder {
	/**
	 * Applies separately to connecting and to each read, so one slow but steady download can keep
	 * build() busy well past 15 seconds in total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/** The track server's address, read by every builder made with a Context. */
	private static volatile String server = "";

	/**
	 * Setters and build() both write into this object, and build() returns it rather than a copy,
	 * so the caller and the builder share it afterwards.
	 */
	private final Playlist playlist = new Playlist();
	/**
	 * Each entry holds file, title, description and type, in that order; build() reads them by
	 * index 0 to 3.
	 */
	private final List<String[]> entries = new ArrayList<String[]>();
	/**
	 * Volatile because cancel() writes it from another thread while build() and fetch() keep
	 * reading it between steps.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * Overwrites the shared static server for every builder, including ones already running; a
	 * builder made by the other constructor uses whatever a Context builder last stored.
	 */
	public PlaylistBuilder(Context context) {
		server = context.getString(R.string.track_server);
	}

	public PlaylistBuilder(String id, String title) {
		playlist.id = id;
		playlist.title = title;
	}

	// The playlist's id, which screens give as its name, path or folder.
	public PlaylistBuilder setId(String id) {
		playlist.id = id;
		return this;
	}

	public PlaylistBuilder setName(String id) {
		return setId(id);
	}

	public PlaylistBuilder setPath(String id) {
		return setId(id);
	}

	public PlaylistBuilder setFolder(String id) {
		return setId(id);
	}

	public PlaylistBuilder withId(String id) {
		return setId(id);
	}

	public PlaylistBuilder withPath(String id) {
		return setId(id);
	}

	public PlaylistBuilder setTitle(String title) {
		playlist.title = title;
		return this;
	}

	public PlaylistBuilder withTitle(String title) {
		return setTitle(title);
	}

	// The class name of the screen that owns the playlist.
	public PlaylistBuilder setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	public PlaylistBuilder setOwnerClass(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder setOwnerClassName(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder setActivityClass(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder setActivityClassName(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder setTag(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder withOwner(String owner) {
		return setOwner(owner);
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
		playlist.loadMode = loadMode;
		return this;
	}

	public PlaylistBuilder setBuildMode(PlaylistLoadMode loadMode) {
		return setLoadMode(loadMode);
	}

	public PlaylistBuilder withLoadMode(PlaylistLoadMode loadMode) {
		return setLoadMode(loadMode);
	}

	public PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
		playlist.setPlayOrder(playOrder);
		return this;
	}

	public PlaylistBuilder setOrder(PlayOrder playOrder) {
		return setPlayOrder(playOrder);
	}

	public PlaylistBuilder setPlaylistMode(PlayOrder playOrder) {
		return setPlayOrder(playOrder);
	}

	public PlaylistBuilder setShuffle(PlayOrder playOrder) {
		return setPlayOrder(playOrder);
	}

	public PlaylistBuilder withPlayOrder(PlayOrder playOrder) {
		return setPlayOrder(playOrder);
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		playlist.setRepeatMode(repeatMode);
		return this;
	}

	public PlaylistBuilder withRepeatMode(RepeatMode repeatMode) {
		return setRepeatMode(repeatMode);
	}

	/**
	 * The index is not checked here; build() resets it to -1 if it is at or past the final track
	 * count.
	 */
	public PlaylistBuilder setCurrentTrack(int index) {
		playlist.currentIndex = index;
		return this;
	}

	public PlaylistBuilder withCurrentTrackIndex(int index) {
		return setCurrentTrack(index);
	}

	public PlaylistBuilder withPlaybackPosition(int position) {
		playlist.playbackPosition = position;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder description(String description) {
		return setDescription(description);
	}

	public PlaylistBuilder withDescription(String description) {
		return setDescription(description);
	}

	public PlaylistBuilder source(String source) {
		playlist.source = source;
		return this;
	}

	public PlaylistBuilder set(String source) {
		return source(source);
	}

	public PlaylistBuilder setArtwork(String artwork) {
		playlist.artwork = artwork;
		return this;
	}

	public PlaylistBuilder setCoverArt(String artwork) {
		return setArtwork(artwork);
	}

	public PlaylistBuilder withArtwork(String artwork) {
		return setArtwork(artwork);
	}

	public PlaylistBuilder with(String artwork) {
		return setArtwork(artwork);
	}

	public PlaylistBuilder setArtist(String artist) {
		playlist.artist = artist;
		return this;
	}

	public PlaylistBuilder setAuthor(String artist) {
		return setArtist(artist);
	}

	public PlaylistBuilder withArtist(String artist) {
		return setArtist(artist);
	}

	public PlaylistBuilder setAlbum(String album) {
		playlist.album = album;
		return this;
	}

	public PlaylistBuilder withAlbum(String album) {
		return setAlbum(album);
	}

	public PlaylistBuilder setCategory(String category) {
		playlist.category = category;
		return this;
	}

	public PlaylistBuilder withCategory(String category) {
		return setCategory(category);
	}

	public PlaylistBuilder withLanguage(String language) {
		playlist.language = language;
		return this;
	}

	/**
	 * A null date keeps the date the playlist already has.
	 */
	public PlaylistBuilder setCreated(Date created) {
		if (created != null) {
			playlist.created = created;
		}
		return this;
	}

	public PlaylistBuilder set(Date created) {
		return setCreated(created);
	}

	public PlaylistBuilder with(Date created) {
		return setCreated(created);
	}

	public PlaylistBuilder timestamp(long updated) {
		playlist.updated = updated;
		return this;
	}

	public PlaylistBuilder with(long updated) {
		return timestamp(updated);
	}

	// Tracks the playlist already holds; the array entries follow them.
	public PlaylistBuilder setItems(List<AudioItem> items) {
		// addAll appends, so repeated calls add up, and these tracks come before every queued
		// entry.
		if (items != null) {
			playlist.items.addAll(items);
		}
		return this;
	}

	public PlaylistBuilder set(List<AudioItem> items) {
		return setItems(items);
	}

	public PlaylistBuilder tracks(List<AudioItem> items) {
		return setItems(items);
	}

	public PlaylistBuilder setTracks(List<AudioItem> items) {
		return setItems(items);
	}

	public PlaylistBuilder withTracks(List<AudioItem> items) {
		return setItems(items);
	}

	/** Adds one entry per file; a missing title, description or type counts as empty. */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Only files sets the count. With 3 files and 2 titles, the third entry gets an empty
		// title; any extra titles, descriptions or types are ignored.
		for (int i = 0; files != null && i < files.length; i++) {
			entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
		}
		return this;
	}

	/**
	 * A null array and a too-short array both yield an empty string.
	 */
	private static String at(String[] values, int i) {
		return values != null && i < values.length ? values[i] : "";
	}

	public PlaylistBuilder withResources(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder fromResources(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder withItems(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	public PlaylistBuilder expandTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		return addTracks(files, titles, descriptions, types);
	}

	/** Adds the entries of a screen's four track arrays. */
	public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		// Each of the four ids must name a string-array resource; the arrays go to addTracks as
		// they are.
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		return setResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
	}

	public PlaylistBuilder setTrackResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		return setResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
	}

	public PlaylistBuilder setSource(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		return setResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
	}

	public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		return setResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
	}

	public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		return setResources(context, filesResId, titlesResId, descriptionsResId, typesResId);
	}

	/**
	 * The playlist, with every entry added: expandable entries are fetched and replaced by their
	 * tracks. Null when a fetch fails or the builder was cancelled.
	 */
	public Playlist build() {
		// Checking and switching to RUNNING under the same lock as cancel() means a cancel made
		// before build() starts returns null with no work done. A later cancel is seen only by the
		// checks further down.
		synchronized (this) {
			if (state == TaskState.CANCELLED) {
				return null;
			}
			state = TaskState.RUNNING;
		}
		try {
			for (String[] entry : entries) {
				StreamDescriptor type = StreamDescriptor.parse(entry[3]);
				// Local entries keep their file string unchanged; every other entry goes through
				// address() first.
				String uri = type.isLocal() ? entry[0] : address(entry[0]);
				if (type.isExpandable()) {
					// fetch() downloads the list's text, and the parser turns it into a
					// TrackDetails whose items are the list's tracks.
					TrackDetails list = new TrackListParser(uri).parse(fetch(uri));
					for (Object track : list.items) {
						TrackDetails details = (TrackDetails) track;
						// Each fetched track takes the entry's description, not its own, and is
						// typed REMOTE whatever the entry's type; artist and album go into tags.
						AudioItem item = new AudioItem(details.path, details.title, entry[2], StreamDescriptor.REMOTE);
						item.tags.put("artist", details.artist);
						item.tags.put("album", details.album);
						playlist.items.add(item);
					}
				}
				else {
					playlist.items.add(new AudioItem(uri, entry[1], entry[2], type));
				}
				// Checked after each entry, so a cancel made during a local entry stops before the
				// next one. Items added so far stay in the shared playlist, but null is returned.
				if (state == TaskState.CANCELLED) {
					return null;
				}
			}
		}
		catch (IOException e) {
			// fetch() throws "Cancelled" on a cancel; the state then stays CANCELLED and nothing
			// is printed. Any other I/O error sets FAILED. Both cases return null.
			if (state != TaskState.CANCELLED) {
				e.printStackTrace();
				state = TaskState.FAILED;
			}
			return null;
		}
		// Catches a cancel that arrives after the last entry's check.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		// With currentIndex 5 and 3 tracks, it becomes -1. Negative values pass through unchanged.
		if (playlist.currentIndex >= playlist.items.size()) {
			playlist.currentIndex = -1;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	/**
	 * Any entry containing "://" is kept as it is. Otherwise exactly one slash joins server and
	 * entry: "base/" plus "/a" gives "base/a", "base" plus "a" gives "base/a", and "base/" plus
	 * "a" stays "base/a".
	 */
	private static String address(String entry) {
		if (entry.contains("://")) {
			return entry;
		}
		String base = server;
		if (base.endsWith("/") && entry.startsWith("/")) {
			return base + entry.substring(1);
		}
		return base.endsWith("/") || entry.startsWith("/") ? base + entry : base + "/" + entry;
	}

	private String fetch(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			// Only 200 passes; the exception ends the whole build with FAILED.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read() returns -1 at the end of the stream, which stops the loop. The state is
			// checked after each chunk, so a cancel ends the download at the next chunk.
			for (int n; (n = in.read(buffer)) > 0;) {
				if (state == TaskState.CANCELLED) {
					throw new IOException("Cancelled");
				}
				out.write(buffer, 0, n);
			}
			// The body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		}
		finally {
			// Runs on success, on failure and after a cancel.
			connection.disconnect();
		}
	}

	/**
	 * The lock pairs with build()'s start. A read already blocked is not interrupted: fetch()
	 * notices the cancel only when that read returns or times out.
	 */
	public void cancel() {
		synchronized (this) {
			state = TaskState.CANCELLED;
		}
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isBuilding() {
		return isRunning();
	}

	/**
	 * True before build() and during it; false once the builder has finished, failed or been
	 * cancelled.
	 */
	public boolean isWorking() {
		return isPending() || isRunning();
	}
}
