/*
 * Reads tags from an asset file descriptor on a background thread and gives the resulting
 * TrackInfo to a listener on the UI thread. doInBackground converts its parameters to an
 * AssetFileDescriptor array, extractMetadata points a MediaMetadataRetriever at the first
 * descriptor's byte range, and readTags turns the retriever's fields into a TrackInfo. A caught
 * failure or a null first descriptor yields TrackInfo.empty(). Cancelling clears the listener, and
 * onPostExecute also checks isCancelled, so a cancelled task reports nothing.
 */
package com.BelvaRix.Aghani;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

public final class MetadataLoadTask extends AsyncTask implements InfoTask
{
   private TrackInfoListener2 listener;

   public MetadataLoadTask(TrackInfoListener2 listener)
   {
      this.listener = listener;
   }

   /**
    * Only fdArr[0] is read, so execute must be given at least one descriptor, or the index throws
    * before the retriever is used.
    */
   private static TrackInfo extractMetadata(AssetFileDescriptor[] fdArr)
   {
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      if(fdArr[0] != null)
         {
            try {
               AssetFileDescriptor fd = fdArr[0];
               FileDescriptor fileDescriptor = fd.getFileDescriptor();
               // The offset and length restrict reading to this asset's slice, which matters
               // because an asset descriptor can point into a larger packed file.
               long startOffset = fd.getStartOffset();
               long length = fd.getLength();
               mediaMetadataRetriever.setDataSource(fileDescriptor, startOffset, length);
               // The finally block still releases the retriever after this return has computed its
               // value.
               return readTags(mediaMetadataRetriever);
            } catch (IllegalArgumentException e) {
               e.printStackTrace();
            } catch (RuntimeException e) {
               e.printStackTrace();
            } finally {
               // release has its own try, so a failure there is printed instead of replacing the
               // result.
               try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }

            }


      }

      return TrackInfo.empty();
   }

   /** The tags of the retriever's data source; FileInfoTask reads a file's tags through it too. */
   static TrackInfo readTags(MediaMetadataRetriever mediaMetadataRetriever)
   {
      TrackMetadataBuilder trackMetadataBuilder = new TrackMetadataBuilder();
      // The numeric keys are MediaMetadataRetriever METADATA_KEY_ constants: 7 title, 2 artist, 13
      // album artist, 1 album, 8 year, 9 duration, 6 genre.
      String title = mediaMetadataRetriever.extractMetadata(7);
      String artist;
      // The album artist is used only when the artist tag is missing.
      if(mediaMetadataRetriever.extractMetadata(2) != null) {
         artist = mediaMetadataRetriever.extractMetadata(2);
      } else {
         artist = mediaMetadataRetriever.extractMetadata(13);
      }

      // Each value is passed to the builder as the raw string, possibly null; duration, for
      // instance, arrives as milliseconds in text form.
      return trackMetadataBuilder.setTitle(title).setArtist(artist).setAlbum(mediaMetadataRetriever.extractMetadata(1)).setYear(mediaMetadataRetriever.extractMetadata(8)).setDuration(mediaMetadataRetriever.extractMetadata(9)).setGenre(mediaMetadataRetriever.extractMetadata(6)).build();
   }

   /**
    * Arrays.copyOf with a target class turns whatever array AsyncTask passes into an
    * AssetFileDescriptor[]; an element of another type throws ArrayStoreException.
    */
   @Override
   protected final Object doInBackground(Object... params)
   {
      // execute(fd) hands over an Object[], execute(new AssetFileDescriptor[] { fd }) the typed array.
      return extractMetadata(Arrays.copyOf(params, params.length, AssetFileDescriptor[].class));
   }

   @Override
   protected final void onCancelled()
   {
      // Clearing the listener keeps a late result from reaching it and releases this task's
      // reference to it.
      this.listener = null;
   }

   @Override
   protected final void onPostExecute(Object trackResult)
   {
      TrackInfo trackInfo = (TrackInfo)trackResult;
      // Delivery stops on either a set cancel flag or a cleared listener.
      if(!this.isCancelled()) {
         TrackInfoListener2 currentListener = this.listener;
         if(currentListener != null) {
            currentListener.onTrackInfo(trackInfo);
         }
      }
   }
}
