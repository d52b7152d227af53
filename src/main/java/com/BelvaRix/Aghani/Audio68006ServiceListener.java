/*
 * Passes the result of a metadata fetch for one AudioItem to the screen. A loaded track goes to
 * showTrackInfoFor together with the item given at construction, and some errors store their text
 * in lastBadHtml.
 */
package com.BelvaRix.Aghani;

final class Audio68006ServiceListener implements AudioErrorListener {
  Audio68006ServiceListener(Audio68006 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  public final void onTrackLoaded(StreamMetadata track) {
    // The item passed on is the one fixed at construction.
    Audio68006.showTrackInfoFor(audio, item, track);
  }

  final Audio68006 audio;
  final AudioItem item;

  public final void onError(String htmlBody, int errorCode) {
    // Only ERROR_BAD_HTML and ERROR_BAD_URL store htmlBody in lastBadHtml. Every other code is ignored.
    switch (errorCode) {
      case MetadataFetchTask.ERROR_BAD_HTML:
      case MetadataFetchTask.ERROR_BAD_URL:
        audio.lastBadHtml = htmlBody;
      default:
        break;
    }
  }
}
