package com.BelvaRix.Aghani;

final class TrackCallbackAdapter implements AudioErrorListener
{

    public final void onError(String s, int i)
    {
        String s1 = "onError: " + i + " for: " + s;
        // Only codes -3 and -1 keep s in lastHtml. Every other code leaves the player untouched.
        switch(i)
        {
        case -3:
        case -1:
            player.lastHtml = s;
            break;
        default:
            break;
        }
    }

    public final void onTrackLoaded(StreamMetadata loadedtrack)
    {
        player.showTrackInfo(track, loadedtrack);
    }

	final Audio68016 player;
    final AudioItem track;

    TrackCallbackAdapter(Audio68016 audio68016, AudioItem audioitem)
    {
        player = audio68016;
        track = audioitem;
    }
}
