/*
 * Mutable record that its TrackListParser fills with one track's title, artist, album, path and
 * items; the strings start empty rather than null, and the list starts empty.
 */
package com.BelvaRix.Aghani;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails {
    final TrackListParser owner;
    String album;
    String artist;
    List items;
    String path;
    String title;

    private TrackDetails(TrackListParser owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.path = "";
        this.items = new ArrayList();
    }

    /**
     * The byte parameter only selects this package-visible entry point to the private constructor.
     */
    TrackDetails(TrackListParser owner, byte unused) {
        this(owner);
    }
}
