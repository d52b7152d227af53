package com.BelvaRix.Aghani;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for a live stream's SHOUTcast (v1) server, on this machine. On the HttpServer it is
 * given (which must run exchanges in parallel, through an executor), the stream path plays one
 * audio file out, over and over, at the stream's bitrate, to each client that asks for it, and
 * /7.html answers with the status line that MetadataFetchTask reads, counted from those clients:
 * current listeners, stream status (always 1: its source, the file, never leaves), peak
 * listeners, max listeners, unique listeners (distinct client addresses), bitrate and the song
 * now playing (the titles take turns, one per play-out of the file since the server started).
 */
public final class StreamServer
{
   private final byte[] audio;
   private final int bitrate;
   private final int maxListeners;
   private final String[] titles;
   private final long start = System.currentTimeMillis();
   private final Set<String> addresses = new HashSet<String>();
   private int current;
   private int peak;

   /** bitrate in kbps. */
   public StreamServer(HttpServer http, String streamPath, byte[] audio, int bitrate, int maxListeners,
         String... titles)
   {
      this.audio = audio;
      this.bitrate = bitrate;
      this.maxListeners = maxListeners;
      this.titles = titles;
      http.createContext(streamPath, this::stream);
      http.createContext("/7.html", this::status);
   }

   private synchronized String line()
   {
      // kbps is bits per millisecond, so this is the number of bytes played out since the start.
      long played = (System.currentTimeMillis() - start) * bitrate / 8;
      String song = titles[(int)(played / audio.length % titles.length)];
      return current + ",1," + peak + "," + maxListeners + ","
            + addresses.size() + "," + bitrate + "," + song;
   }

   private void status(HttpExchange exchange) throws IOException
   {
      byte[] page = ("<html><body>" + line() + "</body></html>").getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
   }

   private void stream(HttpExchange exchange) throws IOException
   {
      synchronized(this) {
         if(current >= maxListeners) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
         }
         current++;
         peak = Math.max(peak, current);
         addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
      }
      try {
         exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
         exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
         exchange.sendResponseHeaders(200, 0);
         OutputStream out = exchange.getResponseBody();
         // A tenth of a second of audio at a time, until the client goes away.
         int chunk = bitrate * 1000 / 80;
         for(long sent = 0; ; sent += chunk) {
            for(int i = 0; i < chunk; i++) {
               out.write(audio[(int)((sent + i) % audio.length)]);
            }
            out.flush();
            Thread.sleep(100);
         }
      } catch (IOException | InterruptedException e) {
         // The listener left.
      } finally {
         synchronized(this) {
            current--;
         }
         exchange.close();
      }
   }
}
