package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file from app storage and registers the map with AudioCacheService under the
 * file's name before it broadcasts LOADED, so receivers find it through getCacheMap.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Set on the main thread by onDestroy and read by the worker once the file is read.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * The layout AudioCacheSaver writes. A missing file throws FileNotFoundException.
   */
  static AudioCacheMap readMap(Context pContext, String pFileName) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(pContext.openFileInput(pFileName)));
    try {
      return AudioCacheMap.readFrom(in);
    } finally {
      in.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
    boolean mergeAndDelete = intent.getBooleanExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", false);

    AudioCacheMap map = null;
    String reply;
    try {
      map = readMap(this, fileName);
      reply = "LOADED";
    } catch (FileNotFoundException e) {
      reply = "FILE_NOT_FOUND";
    } catch (IOException e) {
      reply = "ERROR";
    }

    if (cancelled) reply = "CANCELLED";
    else if (map != null) AudioCacheService.putCacheMap(fileName, map);

    Intent broadcastIntent = new Intent("com.example.taylorswiftsongs.AudioCacheLoader.broadcast." + reply);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", fileName);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
