package com.BelvaRix.Aghani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Saves a playlist as JSON to a file in the app's files, stamped with the time of saving, and
 * loads it back in two steps: load() reads the file and its timestamp, so the caller can judge
 * its age, and read() then makes the playlist. A store whose state is set to CANCELLED (from
 * another thread) does no further work; a load that was cancelled leaves the store loading.
 */
public class PlaylistStore {
	/** The work's state: PENDING before and between load and read, RUNNING during file I/O. */
	public volatile TaskState state = TaskState.PENDING;
	/** Set to CANCELLED by some callers instead of state; the same cancel. */
	public volatile TaskState taskState = TaskState.PENDING;

	/** When the loaded file was saved, in milliseconds since the epoch; the same in each field. */
	public long timestamp;
	public long timestampMillis;
	public long savedAt;
	public long savedTimeMillis;
	public long lastModified;

	private Playlist playlist;
	private JSONObject loaded;
	private boolean saving;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
		saving = true;
	}

	/** Reads the file; FileNotFoundException when it is missing. */
	public void load(Context context, String filename) throws IOException {
		if (isCancelled()) {
			return;
		}
		saving = false;
		state = TaskState.RUNNING;
		try {
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					text.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			JSONObject file = new JSONObject(text.toString("UTF-8"));
			long saved = file.getLong("timestamp");
			loaded = file.getJSONObject("playlist");
			timestamp = timestampMillis = savedAt = savedTimeMillis = lastModified = saved;
		}
		catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Bad playlist file " + filename + ": " + e.getMessage());
		}
		catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		if (!isCancelled()) {
			state = TaskState.PENDING;
		}
	}

	public void loadFromFile(Context context, String filename) throws IOException {
		load(context, filename);
	}

	public void open(Context context, String filename) throws IOException {
		load(context, filename);
	}

	/** The loaded playlist, or null when nothing was loaded or the store was cancelled. */
	public Playlist read(Context context) throws IOException {
		if (loaded == null || isCancelled()) {
			return null;
		}
		try {
			playlist = fromJson(loaded);
		}
		catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Bad playlist: " + e.getMessage());
		}
		if (isCancelled()) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	public Playlist readPlaylist(Context context) throws IOException {
		return read(context);
	}

	public Playlist getPlaylist(Context context) throws IOException {
		return read(context);
	}

	/** Writes the playlist with the current time as its timestamp. */
	public void write(Context context, String filename) throws IOException {
		if (isCancelled() || playlist == null) {
			return;
		}
		saving = true;
		state = TaskState.RUNNING;
		try {
			JSONObject file = new JSONObject();
			file.put("timestamp", System.currentTimeMillis());
			file.put("playlist", toJson(playlist));
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(file.toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
		}
		catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException("Playlist not written: " + e.getMessage());
		}
		catch (IOException e) {
			state = TaskState.FAILED;
			throw e;
		}
		if (!isCancelled()) {
			state = TaskState.FINISHED;
		}
	}

	public void save(Context context, String filename) throws IOException {
		write(context, filename);
	}

	public void saveToFile(Context context, String filename) throws IOException {
		write(context, filename);
	}

	public void writePlaylist(Context context, String filename) throws IOException {
		write(context, filename);
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED || taskState == TaskState.CANCELLED;
	}

	public boolean isPending() {
		return !isCancelled() && state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return !isCancelled() && state == TaskState.RUNNING;
	}

	public boolean isFinished() {
		return state == TaskState.FINISHED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}

	public boolean hasFailed() {
		return isFailed();
	}

	public boolean isActive() {
		return isPending() || isRunning();
	}

	public boolean isBusy() {
		return isActive();
	}

	public boolean isCancellable() {
		return isPending();
	}

	public boolean isExpanding() {
		return isRunning();
	}

	/** A load under way, or one that a cancel cut short. */
	public boolean isLoading() {
		return !saving && (state == TaskState.RUNNING || isCancelled());
	}

	public boolean isReading() {
		return isLoading();
	}

	public boolean isEmpty() {
		return isLoading();
	}

	/** A save under way, or one that a cancel cut short. */
	public boolean isSaving() {
		return saving && (state == TaskState.RUNNING || isCancelled());
	}

	public boolean isWriting() {
		return isSaving();
	}

	public boolean isInvalid() {
		return isSaving();
	}

	public boolean isLoadPending() {
		return !saving && isPending();
	}

	public boolean isSavePending() {
		return saving && isPending();
	}

	static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", playlist.id);
		json.put("title", playlist.title);
		json.put("owner", playlist.owner);
		json.put("description", playlist.description);
		json.put("source", playlist.source);
		json.put("artwork", playlist.artwork);
		json.put("artist", playlist.artist);
		json.put("album", playlist.album);
		json.put("category", playlist.category);
		json.put("language", playlist.language);
		json.put("created", playlist.created.getTime());
		json.put("updated", playlist.updated);
		json.put("loadMode", playlist.loadMode == null ? null : playlist.loadMode.name());
		json.put("playOrder", playlist.playOrder.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("playerState", playlist.playerState.name());
		json.put("currentIndex", playlist.currentIndex);
		json.put("playbackPosition", playlist.playbackPosition);
		if (playlist.order != null) {
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
		}
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			JSONObject track = new JSONObject();
			track.put("uri", item.getUri());
			track.put("title", item.getTitle());
			track.put("description", item.getDescription());
			track.put("type", item.getType().name());
			JSONObject tags = new JSONObject();
			for (Map.Entry<String, String> tag : item.tags.entrySet()) {
				tags.put(tag.getKey(), tag.getValue());
			}
			track.put("tags", tags);
			items.put(track);
		}
		json.put("items", items);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = string(json, "id");
		playlist.title = string(json, "title");
		playlist.owner = string(json, "owner");
		playlist.description = string(json, "description");
		playlist.source = string(json, "source");
		playlist.artwork = string(json, "artwork");
		playlist.artist = string(json, "artist");
		playlist.album = string(json, "album");
		playlist.category = string(json, "category");
		playlist.language = string(json, "language");
		playlist.created = new Date(json.getLong("created"));
		playlist.updated = json.getLong("updated");
		playlist.loadMode = json.has("loadMode") ? PlaylistLoadMode.valueOf(json.getString("loadMode")) : null;
		playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
		playlist.currentIndex = json.getInt("currentIndex");
		playlist.playbackPosition = json.getInt("playbackPosition");
		JSONArray order = json.optJSONArray("order");
		if (order != null) {
			playlist.order = new int[order.length()];
			for (int i = 0; i < order.length(); i++) {
				playlist.order[i] = order.getInt(i);
			}
		}
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject track = items.getJSONObject(i);
			AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
					string(track, "description"), StreamDescriptor.valueOf(track.getString("type")));
			JSONObject tags = track.getJSONObject("tags");
			for (Iterator<String> keys = tags.keys(); keys.hasNext();) {
				String key = keys.next();
				item.tags.put(key, tags.getString(key));
			}
			playlist.items.add(item);
		}
		return playlist;
	}

	// org.json leaves a null value out, so a missing key reads back as null.
	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}
}
