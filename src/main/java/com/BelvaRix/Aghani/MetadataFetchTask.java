package com.BelvaRix.Aghani;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server on a background thread: the 7.html page
 * at the root of the server the stream URI names, whose body is one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song".
 * On a failure the listener first gets onError with the stream URI and a code, then the empty
 * StreamMetadata, so the dialog still shows. A cancelled task delivers nothing.
 */
public final class MetadataFetchTask extends AsyncTask implements InfoTask
{
   /** The stream URI is not a URL. */
   static final int ERROR_BAD_URL = -1;
   /** The page could not be read. */
   static final int ERROR_IO = -2;
   /** The server answered, but not with a status line. */
   static final int ERROR_BAD_HTML = -3;

   private TrackLoadListener3 listener;
   private String uri;
   private int error;

   public MetadataFetchTask(TrackLoadListener3 listener)
   {
      this.listener = listener;
   }

   private static StreamMetadata parse(String html)
   {
      String lower = html.toLowerCase();
      int start = lower.indexOf("<body>");
      int end = lower.indexOf("</body>", start);
      if(start < 0 || end < 0) {
         return null;
      }
      // The song title comes last and may itself hold commas.
      String[] fields = html.substring(start + 6, end).split(",", 7);
      if(fields.length < 7) {
         return null;
      }
      try {
         return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
               Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
               Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
      } catch (NumberFormatException e) {
         return null;
      }
   }

   @Override
   protected final Object doInBackground(Object... params)
   {
      uri = (String)params[0];
      try {
         URL stream = new URL(uri);
         URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
         HttpURLConnection connection = (HttpURLConnection)page.openConnection();
         // A SHOUTcast server sends its status page to browsers only; other clients get the stream.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for(int n; (n = in.read(buffer)) > 0; ) {
               body.write(buffer, 0, n);
            }
            StreamMetadata metadata = parse(body.toString("UTF-8"));
            if(metadata != null) {
               return metadata;
            }
            error = ERROR_BAD_HTML;
         } finally {
            connection.disconnect();
         }
      } catch (MalformedURLException e) {
         error = ERROR_BAD_URL;
      } catch (IOException e) {
         e.printStackTrace();
         error = ERROR_IO;
      }
      return StreamMetadata.empty();
   }

   @Override
   protected final void onCancelled()
   {
      this.listener = null;
   }

   @Override
   protected final void onPostExecute(Object result)
   {
      TrackLoadListener3 currentListener = this.listener;
      if(!this.isCancelled() && currentListener != null) {
         if(error != 0) {
            currentListener.onError(uri, error);
         }
         currentListener.onLoaded((StreamMetadata)result);
      }
   }
}
