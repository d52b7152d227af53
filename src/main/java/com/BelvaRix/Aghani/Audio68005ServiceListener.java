package com.BelvaRix.Aghani;

final class Audio68005ServiceListener implements AudioErrorListener {
  Audio68005ServiceListener(Audio68005 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Hands the loaded track and the item fixed at construction to Audio68005.
   */
  public final void onTrackLoaded(StreamMetadata track) {
    Audio68005.showTrackInfoFor(audio, item, track);
  }

  final Audio68005 audio;
  final AudioItem item;

  public final void onError(String key, int errorCode) {
    // Only ERROR_BAD_HTML and ERROR_BAD_URL record the key in lastBadHtml. Every other code is ignored.
    switch (errorCode) {
      case MetadataFetchTask.ERROR_BAD_HTML:
      case MetadataFetchTask.ERROR_BAD_URL:
        audio.lastBadHtml = key;
      default:
        break;
    }
  }
}
