/*
 * Marks one downloaded track in a cache file for each SET_DOWNLOADED request: obtainMap picks the
 * registered map or the stored file, the KEY entry is set kept, given the PATH file name and
 * marked DOWNLOADED, and AudioCacheSaver.writeMap stores the map again. A local broadcast then
 * reports SAVED, ERROR or CANCELLED and hands KEY, PATH, AUTOPLAY and any AUTOPLAY_INTENT back for
 * the receiver to act on.
 */
package com.ixdaren.taylorswiftsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdaren.taylorswiftsongs.CacheItem.ItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one (SET_DOWNLOADED)
 * in that file. Started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  /**
   * A map still registered for the file is the newest copy; otherwise the file is read, and a
   * missing file starts an empty map.
   */
  private AudioCacheMap obtainMap(String pFileName) throws IOException {
    // The registered map is changed in place, so its status listener hears the DOWNLOADED change.
    AudioCacheMap map = AudioCacheService.getCacheMap(pFileName);
    if (map != null) return map;
    try {
      // Read errors other than a missing file pass up to onHandleIntent, which reports ERROR.
      return AudioCacheLoader.readMap(this, pFileName);
    } catch (FileNotFoundException e) {
      return new AudioCacheMap(null);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent or any other action returns without a broadcast.
    if (intent == null || !"com.example.taylorswiftsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.example.taylorswiftsongs.extra.KEY");
    String path = intent.getStringExtra("com.example.taylorswiftsongs.extra.PATH");
    String reply = "ERROR";

    if (cancelled) {
      reply = "CANCELLED";
    } else {
      try {
        AudioCacheMap map = obtainMap(fileName);
        // Keep and path are set before the status, so a listener told of DOWNLOADED finds the file
        // name already stored; a null key changes nothing, but the map is still written.
        map.setCached(key, true);
        map.setPath(key, path);
        map.setStatus(key, ItemStatus.DOWNLOADED);
        AudioCacheSaver.writeMap(this, fileName, map);
        reply = "SAVED";
      } catch (IOException e) {
        reply = "ERROR";
      }
    }

    Intent broadcastIntent = new Intent("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast." + reply);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.KEY", key);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.PATH", path);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", intent.getBooleanExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false));
    // Added only when present, so the receiver gets no autoplay intent unless the starter supplied
    // one.
    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT");
    if (autoplayIntent != null) broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
