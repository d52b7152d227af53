package com.BelvaRix.Aghani;

//--------------------------------------------------------------------------
// Track playback event listener class for audio state management support.
//--------------------------------------------------------------------------
final class Audio68025PlaybackListener
    implements TrackLoadListener3 {

// ----- Data members -----

  final private Audio68025 activity;
  final private AudioItem item;

// ----- Constructor -----

  Audio68025PlaybackListener(
      final Audio68025 parent,
      final AudioItem audioItem) {
    activity = parent;
    item = audioItem;
  }

// ----- TrackLoadListener3 interface -----

  public void onLoaded(final StreamMetadata details) {
    // Hands the loaded metadata to the activity together with the item this listener was created
    // for.
    activity.showTrackInfo(item, details);
  }

  public void onError(final String url, final int errorType) {
    // Only ERROR_BAD_HTML and ERROR_BAD_URL record the URL in lastHtml. Every other type is ignored.
    switch (errorType) {
      case MetadataFetchTask.ERROR_BAD_HTML:
      case MetadataFetchTask.ERROR_BAD_URL:
        activity.lastHtml = url;
        break;
    }
  }
}
