/*
 * Saves one map per request: onHandleIntent looks the map up in AudioCacheService by the FILENAME
 * extra, writes it with writeMap and reports SAVED, ERROR or CANCELLED as a local broadcast that
 * carries the file name. The cancelled flag, set by onDestroy, is checked before any writing
 * starts. enterForeground and writeMap are static, so AudioCacheUpdater uses the same notification
 * and the same file layout.
 */
package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app storage.
 * Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Uses the channel AudioCacheService creates before it starts the saver or the updater.
   */
  static void enterForeground(Service pService, int pId) {
    pService.startForeground(pId, new NotificationCompat.Builder(pService, "audio_cache")
        .setContentTitle(pService.getString(R.string.audio_cache_saving))
        .setSmallIcon(android.R.drawable.ic_menu_save)
        .setOnlyAlertOnce(true).setShowWhen(false).build());
  }

  /**
   * The same layout AudioCacheLoader reads.
   */
  static void writeMap(Context pContext, String pFileName, AudioCacheMap pMap) throws IOException {
    // MODE_PRIVATE replaces the whole file, so a map that lost entries keeps none of its old ones
    // on disk.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(pContext.openFileOutput(pFileName, Context.MODE_PRIVATE)));
    try {
      pMap.writeTo(out);
    } finally {
      // Closing in finally flushes the buffered bytes on success and releases the file when
      // writeTo throws.
      out.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    enterForeground(this, R.id.audio_cache_saver_notification);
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
    // Null when no map is registered under the name; reply then stays ERROR and the file is left
    // untouched.
    AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
    String reply = "ERROR";

    if (cancelled) {
      reply = "CANCELLED";
    } else if (map != null) {
      try {
        writeMap(this, fileName, map);
        reply = "SAVED";
      } catch (IOException e) {
        reply = "ERROR";
      }
    }

    // The reply ends the action, so each outcome has its own action; for example SAVED gives
    // "com.example.taylorswiftsongs.AudioCacheSaver.broadcast.SAVED".
    Intent broadcastIntent = new Intent("com.example.taylorswiftsongs.AudioCacheSaver.broadcast." + reply);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
