package com.BelvaRix.Aghani;

final class Audio68006ServiceListener implements AudioErrorListener {
  Audio68006ServiceListener(Audio68006 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Hands the loaded track and the item fixed at construction to Audio68006.
   */
  public final void onTrackLoaded(StreamMetadata track) {
    Audio68006.loadTrackInfo(audio, item, track);
  }

  final Audio68006 audio;
  final AudioItem item;

  public final void onError(String htmlBody, int errorCode) {
    String message = "onError: " + errorCode + " for: " + htmlBody;
    // Only codes -3 and -1 store htmlBody in lastBadHtml. Every other code is ignored.
    switch (errorCode) {
      case -3:
      case -1:
        audio.lastBadHtml = htmlBody;
      default:
        break;
    }
  }
}
