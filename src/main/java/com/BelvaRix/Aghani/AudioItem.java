package com.BelvaRix.Aghani;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One track of a playlist: its URI (an asset name below the playlist folder, or a remote
 * address), title, description, kind, and any tags (artist, album, year, ...) that an expanded
 * list gave it. The URI is also the key the audio cache files it under.
 */
public class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamDescriptor.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final StreamDescriptor type;
	final HashMap<String, String> tags = new HashMap<String, String>();

	AudioItem(String uri, String title, String description, StreamDescriptor type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type != null ? type : StreamDescriptor.ASSET;
	}

	/** The placeholder that stands in for no item; it is the same as no real item. */
	static AudioItem empty() {
		return EMPTY;
	}

	static AudioItem emptyItem() {
		return EMPTY;
	}

	static AudioItem none() {
		return EMPTY;
	}

	public String getUri() {
		return uri;
	}

	/** What the track info dialog shows under the track's description: the description. */
	public String getPath() {
		return description;
	}

	public String getUrl() {
		return uri;
	}

	public String getHash() {
		return uri;
	}

	public String getKey() {
		return uri;
	}

	public String getId() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public StreamDescriptor getType() {
		return type;
	}

	public StreamDescriptor getSource() {
		return type;
	}

	public StreamDescriptor getSourceType() {
		return type;
	}

	public StreamDescriptor getStreamType() {
		return type;
	}

	public StreamDescriptor getTrackType() {
		return type;
	}

	public StreamDescriptor getStreamDescriptor() {
		return type;
	}

	public StreamDescriptor getCacheEntry() {
		return type;
	}

	public StreamDescriptor getCacheInfo() {
		return type;
	}

	public StreamDescriptor getDownload() {
		return type;
	}

	public StreamDescriptor getLocalFile() {
		return type;
	}

	public StreamDescriptor getMedia() {
		return type;
	}

	public String getArtist() {
		return tags.get("artist");
	}

	public String getAlbum() {
		return tags.get("album");
	}

	public String getAlbumArtist() {
		return tags.get("albumArtist");
	}

	public String getYear() {
		return tags.get("year");
	}

	public String getGenre() {
		return tags.get("genre");
	}

	public String getComposer() {
		return tags.get("composer");
	}

	public String getComposed() {
		return tags.get("composed");
	}

	public String getPerformers() {
		return tags.get("performers");
	}

	public String getLanguage() {
		return tags.get("language");
	}

	public String getCopyrightStatus() {
		return tags.get("copyright");
	}

	public String getParentalGuidance() {
		return tags.get("parentalGuidance");
	}

	public String getFeed() {
		return tags.get("feed");
	}

	public boolean isAsset() {
		return type.isLocal();
	}

	public boolean isLocal() {
		return type.isLocal();
	}

	public boolean isRemote() {
		return !type.isLocal();
	}

	/** Only a remote file can be downloaded to the cache; a live stream never ends. */
	public boolean isCacheable() {
		return type == StreamDescriptor.REMOTE;
	}

	public boolean isDownloadable() {
		return isCacheable();
	}

	public boolean isStreamable() {
		return isCacheable();
	}

	// A remote item's address is shown and shared with its title.
	public boolean hasExtra() {
		return isRemote();
	}

	public boolean hasLink() {
		return isRemote();
	}

	public boolean includeUriInShare() {
		return isRemote();
	}

	public boolean isLinkShareable() {
		return isRemote();
	}

	public boolean isShareableUri() {
		return isRemote();
	}

	public boolean isUriShareable() {
		return isRemote();
	}

	public boolean isUriShared() {
		return isRemote();
	}

	public boolean sharesUri() {
		return isRemote();
	}

	public boolean shouldAppendUri() {
		return isRemote();
	}

	public boolean shouldShareUri() {
		return isRemote();
	}

	public boolean shouldShowUrl() {
		return isRemote();
	}

	public boolean showsUri() {
		return isRemote();
	}

	/** Same track: same URI, title and kind. The empty placeholder is the same as no track. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	public boolean isSameItem(AudioItem other) {
		return isSameAs(other);
	}

	public boolean matches(AudioItem other) {
		return isSameAs(other);
	}

	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	static boolean isSameItem(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	static boolean same(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	static boolean sameItem(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	static boolean areEqual(AudioItem a, AudioItem b) {
		return isSame(a, b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeInt(tags.size());
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			dest.writeString(tag.getKey());
			dest.writeString(tag.getValue());
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					StreamDescriptor.valueOf(in.readString()));
			for (int i = in.readInt(); i > 0; i--) {
				item.tags.put(in.readString(), in.readString());
			}
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
