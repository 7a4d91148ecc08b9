package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one intent at a time on the worker thread, and reports each
 * step as a local broadcast that AudioCacheService receives.
 */
public class FileDownloader extends IntentService {
  /**
   * URIs whose download was cancelled. Written by onStartCommand on the main thread and read by
   * the worker between chunks.
   */
  private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancelling is handled here because the worker thread is busy with the download itself.
    if (intent != null && "com.example.taylorswiftsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
      if (fromUri != null) cancelledUris.add(fromUri);
    }
    // The CANCEL intent is still queued; it reaches the worker after the download it cancels and
    // clears the flag, so a later download of the same URI runs.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
    if ("com.example.taylorswiftsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      if (fromUri != null) cancelledUris.remove(fromUri);
      return;
    }
    String toPath = intent.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH");
    String acceptHeader = intent.getStringExtra("com.example.taylorswiftsongs.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.taylorswiftsongs.extra.UNACCEPTABLE_MIME_TYPES");

    if (cancelledUris.contains(fromUri)) {
      broadcast("CANCELLED", intent, null);
      return;
    }
    broadcast("DOWNLOADING", intent, null);

    File file = new File(toPath);
    HttpURLConnection connection = null;
    boolean started = false, complete = false;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        broadcast("ERROR", intent, getString(R.string.download_error_http, code));
        return;
      }
      // Parameters such as "; charset=utf-8" are dropped before the type is compared.
      String contentType = connection.getContentType();
      String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        broadcast("ERROR", intent, getString(R.string.download_error_mime_type, mimeType));
        return;
      }

      long total = connection.getContentLength();
      long done = 0;
      byte[] buffer = new byte[8192];
      InputStream in = connection.getInputStream();
      started = true;
      OutputStream out = new FileOutputStream(file);
      try {
        int count;
        while (!cancelledUris.contains(fromUri) && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          done += count;
          Intent progress = buildBroadcast("PROGRESS", intent);
          progress.putExtra("com.example.taylorswiftsongs.extra.PROGRESS_BYTES", done);
          progress.putExtra("com.example.taylorswiftsongs.extra.TOTAL_BYTES", total);
          broadcastManager.sendBroadcast(progress);
        }
      } finally {
        out.close();
        in.close();
      }
      if (cancelledUris.contains(fromUri)) {
        broadcast("CANCELLED", intent, null);
      } else {
        complete = true;
        broadcast("DOWNLOADED", intent, null);
      }
    } catch (IOException e) {
      broadcast("ERROR", intent, e.toString());
    } finally {
      if (connection != null) connection.disconnect();
      // A cancelled or failed download leaves no partial file behind.
      if (started && !complete) file.delete();
    }
  }

  /**
   * Every broadcast carries the request's identity, so AudioCacheService can route it to the
   * cache file it belongs to and fire the autoplay intent.
   */
  private Intent buildBroadcast(String pName, Intent pRequest) {
    Intent broadcastIntent = new Intent("com.example.taylorswiftsongs.FileDownloader.broadcast." + pName);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pRequest.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI"));
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", pRequest.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH"));
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME", pRequest.getStringExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME"));
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", pRequest.getBooleanExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false));
    PendingIntent autoplayIntent = pRequest.getParcelableExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT");
    if (autoplayIntent != null) broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
    return broadcastIntent;
  }

  private void broadcast(String pName, Intent pRequest, String pErrorMessage) {
    Intent broadcastIntent = buildBroadcast(pName, pRequest);
    if (pErrorMessage != null) broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.ERROR_MESSAGE", pErrorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
