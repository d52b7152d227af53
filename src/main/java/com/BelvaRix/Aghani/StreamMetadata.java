package com.BelvaRix.Aghani;

/**
 * A live stream's status as its SHOUTcast server reports it on its 7.html page: listeners, stream
 * status (non-zero while a source is on air), bitrate in kbps and the song now playing. The
 * screens tell "no metadata" by comparing with empty() by reference.
 */
public final class StreamMetadata
{
   private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

   private final int currentListeners;
   private final int streamStatus;
   private final int peakListeners;
   private final int maxListeners;
   private final int uniqueListeners;
   private final int bitrate;
   private final String songTitle;

   StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
         int uniqueListeners, int bitrate, String songTitle)
   {
      this.currentListeners = currentListeners;
      this.streamStatus = streamStatus;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   public static StreamMetadata empty()
   {
      return EMPTY;
   }

   public int getCurrentListeners()
   {
      return currentListeners;
   }

   public int getStreamStatus()
   {
      return streamStatus;
   }

   public int getPeakListeners()
   {
      return peakListeners;
   }

   public int getMaxListeners()
   {
      return maxListeners;
   }

   public int getUniqueListeners()
   {
      return uniqueListeners;
   }

   public int getBitrate()
   {
      return bitrate;
   }

   public String getSongTitle()
   {
      return songTitle;
   }

   // The other names some screens read the same values by.
   public int getStatus() { return streamStatus; }
   public int getServerStatus() { return streamStatus; }
   public int getOnlineStatus() { return streamStatus; }
   public int getListeners() { return currentListeners; }
   public int getListenerLimit() { return uniqueListeners; }
   public int getListenerCapacity() { return uniqueListeners; }
   public String getCurrentSong() { return songTitle; }
   public String getTitle() { return songTitle; }
}
