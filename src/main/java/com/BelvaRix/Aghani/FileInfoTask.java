package com.BelvaRix.Aghani;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream (a remote file or a file on
 * the device) from its URI, on a background thread. A track that can't be read gives the empty
 * TrackInfo. The result goes to the listener unless the task was cancelled.
 */
public final class FileInfoTask extends AsyncTask implements InfoTask
{
   private TrackInfoListener2 listener;

   public FileInfoTask(TrackInfoListener2 listener)
   {
      this.listener = listener;
   }

   @Override
   protected final Object doInBackground(Object... params)
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // This form takes a path as well as an http URL.
         retriever.setDataSource((String)params[0], new HashMap<String, String>());
         return MetadataLoadTask.readTags(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
      } finally {
         try {
            retriever.release();
         } catch (java.io.IOException e) {
            e.printStackTrace();
         }
      }
      return TrackInfo.empty();
   }

   @Override
   protected final void onCancelled()
   {
      this.listener = null;
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      TrackInfoListener2 currentListener = this.listener;
      if(!this.isCancelled() && currentListener != null) {
         currentListener.onTrackInfo((TrackInfo)result);
      }
   }
}
