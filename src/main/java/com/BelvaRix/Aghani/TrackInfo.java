package com.BelvaRix.Aghani;

/**
 * The tags read from a track file. A tag the file does not hold is null.
 */
public final class TrackInfo
{
   private static final TrackInfo EMPTY = new TrackMetadataBuilder().build();

   private final String title;
   private final String artist;
   private final String album;
   private final String year;
   private final String duration;
   private final String genre;

   TrackInfo(String title, String artist, String album, String year, String duration, String genre)
   {
      this.title = title;
      this.artist = artist;
      this.album = album;
      this.year = year;
      this.duration = duration;
      this.genre = genre;
   }

   /** The one instance that stands for a track whose tags could not be read. */
   public static TrackInfo empty()
   {
      return EMPTY;
   }

   public String getArtist()
   {
      return artist;
   }

   public String getAlbum()
   {
      return album;
   }

   public String getYear()
   {
      return year;
   }
}
