/*
 * Keeps one CacheItem per track URI: file path, progress, CacheState and an autoPlay flag. Getters
 * never add entries and answer unknown URIs with defaults, while every setter goes through entry()
 * and so creates the entry. State changes pass through changeStatus, so the listener hears only
 * real changes, and it hears them while the map's lock is held. The map has two encodings:
 * writeTo/readFrom for the cache file, and the Parcel form that carries it inside broadcast and
 * service intents.
 */
package com.BelvaRix.Aghani;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: entries keyed by track URI, kept in memory by AudioCacheService, handed to
 * AudioCacheSaver and back from AudioCacheLoader. The tracks' files lie in the app's folder on
 * external storage. Access is synchronized, because the screens' cache tasks use it off the UI
 * thread. A setter on an unknown URI creates its entry; a change of state is told to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * readFrom checks this header first, so a file in another format fails as one IOException
	 * instead of being read as entries.
	 */
	private static final int FILE_MAGIC = 0x41434d31;

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final String cacheDirectory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.BelvaRix.Aghani/cache").getPath();
	private CacheStateListener listener;

	/**
	 * Not synchronized itself: its callers are synchronized, or they are readFrom and CREATOR
	 * working on a new map that no other thread holds yet.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void changeStatus(String fromUri, CacheItem item, CacheState status) {
		if (item.status == status)
			return;
		item.status = status;
		if (listener != null)
			listener.onCacheStateChanged(fromUri, status);
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// An unknown URI gets CacheItem.empty() and stays absent, so hasItem still answers false
		// for it.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public String getCacheDirectory() {
		return cacheDirectory;
	}

	@Override
	public synchronized void setListener(CacheStateListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	/** Replaces the entry by a fresh one with this position and state. */
	@Override
	public synchronized void setItem(String fromUri, int progress, CacheState status) {
		// Removing the entry first means entry() builds a fresh item, so filePath and autoPlay go
		// back to CacheItem's defaults.
		CacheItem old = items.remove(fromUri);
		CacheItem item = entry(fromUri);
		item.progress = progress;
		// The old state is put back so that changeStatus compares against it; for a new URI it
		// compares against NONE, and setting NONE then fires nothing.
		item.status = old != null ? old.status : CacheState.NONE;
		changeStatus(fromUri, item, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheState status) {
		changeStatus(fromUri, entry(fromUri), status);
	}

	@Override
	public synchronized void setFilePath(String fromUri, String filePath) {
		// A null path is kept as the empty string, the same value getFilePath gives for an unknown
		// URI.
		entry(fromUri).filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setAutoPlay(String fromUri, boolean autoplay) {
		entry(fromUri).autoPlay = autoplay;
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		// Answers with the autoPlay flag alone, whatever the state; an unknown URI gives false.
		return item != null && item.autoPlay;
	}

	@Override
	public synchronized CacheState getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.filePath : "";
	}

	/** The MD5 of the URI, with the extension of the URI's file name. */
	@Override
	public String getFileName(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		// dot > 0 drops the extension when the name has no dot or starts with one: ".mp3" gives no
		// extension, "song.mp3" keeps ".mp3".
		int dot = name != null ? name.lastIndexOf('.') : -1;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(fromUri.getBytes("UTF-8"));
			// %032x pads the 128-bit digest with leading zeros to exactly 32 hex digits, so the
			// name length never varies.
			return String.format("%032x", new BigInteger(1, md5)) + (dot > 0 ? name.substring(dot) : "");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getTempPath(String fromUri) {
		return new File(cacheDirectory, getFileName(fromUri)).getPath();
	}

	/** Writes the entries in the format that readFrom reads. */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Layout: header, entry count, then for each entry its URI, path, progress, state name and
		// autoPlay flag.
		out.writeInt(FILE_MAGIC);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.autoPlay);
		}
	}

	/** Reads a map written by writeTo; anything else is an IOException. */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		if (in.readInt() != FILE_MAGIC)
			throw new IOException("Not an audio cache map");
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less reads no entries.
		for (int i = in.readInt(); i > 0; i--) {
			CacheItem item = map.entry(in.readUTF());
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			try {
				// An unknown state name becomes an IOException, which AudioCacheLoader reports as
				// ERROR.
				item.status = CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Bad cache state", e);
			}
			item.autoPlay = in.readBoolean();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel field for field.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.progress);
			dest.writeString(item.status.name());
			dest.writeInt(item.autoPlay ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--) {
				CacheItem item = map.entry(in.readString());
				item.filePath = in.readString();
				item.progress = in.readInt();
				item.status = CacheState.valueOf(in.readString());
				item.autoPlay = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
