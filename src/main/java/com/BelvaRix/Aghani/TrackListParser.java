package com.BelvaRix.Aghani;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the track list that an expandable entry points at: a JSON object with "title",
 * "artist", "album", an optional base "path" and "items", each item an object with "path" (the
 * track's address, relative to the base or to the list's own address), "title", "artist" and
 * "album". An item without artist or album takes the list's.
 */
final class TrackListParser {
	private final String address;

	TrackListParser(String address) {
		this.address = address;
	}

	/** The list's details, with one TrackDetails per track in items and each path made absolute. */
	TrackDetails parse(String text) throws IOException {
		try {
			JSONObject list = new JSONObject(text);
			TrackDetails details = read(list, null);
			String base = resolve(address, details.path);
			JSONArray items = list.optJSONArray("items");
			for (int i = 0; items != null && i < items.length(); i++) {
				TrackDetails track = read(items.getJSONObject(i), details);
				track.path = resolve(base, track.path);
				details.items.add(track);
			}
			return details;
		}
		catch (JSONException e) {
			throw new IOException("Bad track list at " + address + ": " + e.getMessage());
		}
	}

	private TrackDetails read(JSONObject object, TrackDetails list) {
		TrackDetails details = new TrackDetails(this, (byte) 0);
		details.title = object.optString("title", "");
		details.artist = object.optString("artist", list == null ? "" : list.artist);
		details.album = object.optString("album", list == null ? "" : list.album);
		details.path = object.optString("path", "");
		return details;
	}

	private static String resolve(String base, String path) throws IOException {
		try {
			return "".equals(path) ? base : new java.net.URL(new java.net.URL(base), path).toString();
		}
		catch (java.net.MalformedURLException e) {
			throw new IOException("Bad track address " + path);
		}
	}
}
