/*
 * Holds up to six tag strings. Each chained setter stores its argument and returns the same
 * builder. build() passes them to the TrackInfo constructor in the order title, artist, album,
 * year, duration, genre. Any tag never set reaches it as null, and calling a setter again
 * overwrites the earlier value.
 */
package com.BelvaRix.Aghani;

/**
 * Collects the tags read from a track, then makes the TrackInfo.
 */
final class TrackMetadataBuilder
{
   private String title;
   private String artist;
   private String album;
   private String year;
   private String duration;
   private String genre;

   TrackMetadataBuilder setTitle(String title)
   {
      this.title = title;
      return this;
   }

   TrackMetadataBuilder setArtist(String artist)
   {
      this.artist = artist;
      return this;
   }

   TrackMetadataBuilder setAlbum(String album)
   {
      this.album = album;
      return this;
   }

   TrackMetadataBuilder setYear(String year)
   {
      this.year = year;
      return this;
   }

   TrackMetadataBuilder setDuration(String duration)
   {
      this.duration = duration;
      return this;
   }

   TrackMetadataBuilder setGenre(String genre)
   {
      this.genre = genre;
      return this;
   }

   TrackInfo build()
   {
      return new TrackInfo(title, artist, album, year, duration, genre);
   }
}
