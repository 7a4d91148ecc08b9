/*
 * Runs an Android service that holds the cache map for one named cache file and coordinates the
 * loader, saver, updater and downloader services around it. Requests arrive as start actions or as
 * direct calls through a binder. Work is handed to the other services by intent. Their replies
 * come back as local broadcasts, which update shared state and are re-announced as AudioCache
 * broadcasts. The shared state is the in-flight load and save names, a deferred load, the set of
 * pending download keys, an active-download count that keeps the service in the foreground, and
 * two timestamps that decide whether the map needs saving. A load of a file that is being saved is
 * held until the saver replies.
 */
package com.ixdaren.taylorswiftsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixdaren.taylorswiftsongs.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by the actions in onStartCommand, and as a bound one
 * whose binder is built around this instance, so bound callers can invoke download,
 * deleteCachedFile and the item accessors directly.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
  /**
   * Each holds the name whose load or save is in flight, or empty when none. Receivers ignore
   * replies for other names, and startLoading and startSaving skip a request for the same name
   * while it is in flight.
   */
  private String loadingFileName, savingFileName;
  /**
   * Name of the file the active cacheMap belongs to, or empty after closeCacheFile. Each download
   * is tagged with it so the downloader's reply can be matched back as current or not.
   */
  String currentFileName = "";

  /**
   * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast carrying a
   * formatted message.
   */
  private AudioCacheMap.DeleteResultCallback mapCallback = new AudioCacheMap.DeleteResultCallback() {
    @Override
    public void onDeleteResult(String pKey, String pFileName, boolean pResult) {
      if (pResult) broadcastDeleted(pKey, pFileName);
      else broadcastErrorFor(pKey, getString(R.string.unable_to_delete_file, pFileName));
    }
  };

  /**
   * The active map. setCurrentFile and mergeLoadedAndDelete replace it, and onDestroy sets it to
   * null, which is why the public accessors check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;

  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Downloads started by download and not yet finished. The service stays in the foreground while
   * this is above zero.
   */
  private int activeDownloads;
  /**
   * Millisecond timestamps, both zero at start. The map counts as changed only when the last
   * activity is later than the last successful save.
   */
  private long lastActivityTime, lastSavedTime;

  LocalBroadcastManager broadcastManager;
  /**
   * Keys with a download in flight from this instance. It is set back to null rather than left
   * empty, so each check also handles null.
   */
  private Set<String> pendingDownloads;
  /**
   * A load request held back because the same file was being saved. Any saver reply, whether
   * SAVED, CANCELLED or ERROR, starts it.
   */
  private String pendingLoadFileName = "";
  /**
   * Static, so every instance in the process shares one registry of maps by file name. It is
   * created on first put and is concurrent so that other threads can read it.
   */
  private static Map<String, AudioCacheMap> audioCacheMaps;

  /**
   * An empty or null name is ignored. A null map removes the entry instead, because
   * ConcurrentHashMap rejects null values.
   */
  public static void putCacheMap(String pFileName, AudioCacheMap pCacheMap) {
    if (pFileName != null && pFileName.length() > 0) {
      if (audioCacheMaps == null) audioCacheMaps = new ConcurrentHashMap<>();
      if (audioCacheMaps != null) {
        if (pCacheMap != null) audioCacheMaps.put(pFileName, pCacheMap);
        else audioCacheMaps.remove(pFileName);
      }
    }
  }

  /**
   * Returns null for an empty name, before the first put, or when nothing is registered under the
   * name.
   */
  public static AudioCacheMap getCacheMap(String pFileName) {
    if (pFileName != null && pFileName.length() > 0 && audioCacheMaps != null) {
      return audioCacheMaps.get(pFileName);
    }
    return null;
  }

  /**
   * pFileName must be non-null. An empty name returns false without reading the preferences.
   * Otherwise it reads the persisted "notfound_" flag that markNotFound writes.
   */
  static boolean isMarkedNotFound(Context pContext, String pFileName) {
    if (pFileName.length() > 0) {
      SharedPreferences sharedPrefs = pContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        return sharedPrefs.getBoolean("notfound_" + pFileName, false);
      }
    }
    return false;
  }

  /**
   * Persists the flag in the same private preferences that isMarkedNotFound reads. apply writes
   * asynchronously, and nothing in this class clears the flag.
   */
  private static void markNotFound(Context pContext, String pFileName) {
    if (pFileName != null && pFileName.length() > 0) {
      SharedPreferences sharedPrefs = pContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPrefs != null) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + pFileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Example: activity at 5000 and last save at 4000 gives true. Equal values, or the zeros at
   * start, give false.
   */
  private boolean hasChangedSinceSave() {
    return (lastActivityTime > lastSavedTime);
  }

  /**
   * Saves under currentFileName only when changed. startSaving ignores an empty name, so after
   * closeCacheFile this does nothing.
   */
  private void saveCurrentCache() {
    if (hasChangedSinceSave()) {
      startSaving(currentFileName, cacheMap);
    }
  }

  /**
   * Built once and reused, so each progress update changes the same notification. Its channel id
   * matches the channel created in onCreate. Ongoing and alert-once settings stop repeated updates
   * from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Handles AudioCacheLoader replies. Ordinary loads are acted on only when they match the
   * in-flight or current name. Loads flagged MERGE_AND_DELETE take their own path.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");

        if (fileName != null && fileName.length() > 0) {
          // A merge load folds the loaded file into the current map. Setting lastActivityTime
          // marks the result as unsaved.
          if (intent.getBooleanExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", false)) {
            if (mergeLoadedAndDelete(fileName)) {
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
            setCurrentFile(fileName, true);
            if (fileName.equals(pendingLoadFileName)) {
              pendingLoadFileName = "";
            }
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            loadingFileName = "";
          }
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
        // Cancellations for names other than the in-flight load are ignored.
        if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");

        // For a merge load, a missing file is only recorded through the persisted not-found flag
        // and nothing is broadcast. An ordinary load reports a generic error.
        if (intent.getBooleanExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null && fileName.equals(loadingFileName)) {
          broadcastError();
          loadingFileName = "";
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
        // Errors from merge loads are dropped without a broadcast.
        if (!intent.getBooleanExtra("com.example.taylorswiftsongs.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheSaver replies for the in-flight save. Only SAVED advances lastSavedTime, so
   * after a cancelled or failed save the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          lastSavedTime = System.currentTimeMillis();
          broadcastSaved(fileName);
          // savingFileName must be cleared before the deferred load starts. Otherwise startLoading
          // would see the file still being saved and defer it again.
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoading(pendingLoadFileName);
            // Cleared here as well because startLoading returns without clearing it when the name
            // is already loading.
            pendingLoadFileName = "";
          }
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoading(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
        if (fileName != null && fileName.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
            startLoading(pendingLoadFileName);
            pendingLoadFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater replies, which are keyed by the KEY extra. The updater is used for
   * downloads whose cache file is not current. Each outcome releases the key's pending entry and
   * active-download slot, but only if this instance started that download.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.example.taylorswiftsongs.extra.PATH");

          // Fires the caller's autoplay PendingIntent when the reply asks for it. A cancelled
          // PendingIntent throws CanceledException, which is ignored.
          if (intent.getBooleanExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) { /* Nothing to do */ }
            }
          }

          // Computed before the key is removed from the set, since removal would make isPending
          // false.
          boolean pending = isPending(fromUri);

          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            // Example: a count of 1 drops to 0, so the map is saved if changed and the foreground
            // notification is removed. A stray reply at 0 goes to -1 and is clamped back to 0.
            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          } else broadcastDownloaded(fromUri, toPath);
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          boolean pending = isPending(fromUri);

          // Updater cancellations and errors only release bookkeeping. They send no broadcast.
          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          boolean pending = isPending(fromUri);

          if (pending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader replies. fileName is the cache file the download was tagged with. A
   * reply is applied to cacheMap when that file is current or when cacheMap already holds the key.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = fileName != null && fileName.equals(currentFileName);
      if ("com.example.taylorswiftsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
          String toPath = intent.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH");

          // Marks the key as downloading and records it as pending. ArraySet keeps one entry, so a
          // key added earlier by download is not duplicated.
          cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADING);
          addPendingDownload(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.example.taylorswiftsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH");

            // Flags the key as cached before setting its DOWNLOADED status.
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, ItemStatus.DOWNLOADED);

            if (intent.getBooleanExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Captured before the key leaves the set. A download for the current file counts as
            // pending even if its key was never recorded.
            boolean pending = isCurrent || isPending(fromUri);

            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);

            if (pending) {
              if (--activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
              }
            }
          }
          // A finished download for a different, non-empty cache file is passed to
          // AudioCacheUpdater as a foreground service so that file's stored map records it. The
          // updater's reply arrives in AudioCacheUpdaterReceiver.
          String toPath = intent.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH");
          if (!isCurrent) {
            if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
              Intent mapUpdater = new Intent(getApplicationContext(), AudioCacheUpdater.class);
              mapUpdater.setAction("com.example.taylorswiftsongs.AudioCacheUpdater.action.SET_DOWNLOADED");
              // Copies all of the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT. The
              // puts that follow then override the name, key and path.
              if (intent != null) mapUpdater.putExtras(intent.getExtras());
              mapUpdater.putExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME", fileName);
              mapUpdater.putExtra("com.example.taylorswiftsongs.extra.KEY", fromUri);
              mapUpdater.putExtra("com.example.taylorswiftsongs.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, mapUpdater);
            }
          }
        }
      } else if ("com.example.taylorswiftsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
          // A missing extra defaults to 0 for both values.
          long progressBytes = intent.getLongExtra("com.example.taylorswiftsongs.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.example.taylorswiftsongs.extra.TOTAL_BYTES", 0);
          // The notification text is the last path segment. Example: "/data/x/a.mp3" becomes
          // "a.mp3". A backslash is tried only when there is no forward slash, and a missing path
          // gives empty text.
          String name = intent.getStringExtra("com.example.taylorswiftsongs.extra.TO_PATH");
          if (name == null) name = "";
          else {
            int slash = name.lastIndexOf('/');
            if (slash < 0) slash = name.lastIndexOf('\\');
            if (slash >= 0) name = name.substring(slash + 1);
          }
          Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
          // Uses the same id as startForeground, so the foreground notification is updated in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.example.taylorswiftsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
          // The status changes even when the download was not pending here. The count is released
          // only for the current file or a pending key.
          cacheMap.setStatus(fromUri, ItemStatus.CANCELLED);
          if (isCurrent || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      } else if ("com.example.taylorswiftsongs.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
          cacheMap.setStatus(fromUri, ItemStatus.ERROR);
          // A non-empty message from the downloader is sent in the FILE extra. Otherwise a generic
          // error with an empty FILE is sent.
          String fileErrorMessage = intent.getStringExtra("com.example.taylorswiftsongs.extra.ERROR_MESSAGE");
          if (fileErrorMessage == null || fileErrorMessage.length() <= 0) {
            broadcastError();
          } else {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILE", fileErrorMessage);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          if (isCurrent || isPending(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }

            if (--activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentCache();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Every status change in the active map marks unsaved activity, is broadcast as STATUS_CHANGE,
   * and is then passed to listener if one is set.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged(String pFileName, ItemStatus pStatus) {
      lastActivityTime = System.currentTimeMillis();
      broadcastStatus(pFileName, pStatus);
      if (AudioCacheService.this.listener != null) {
        AudioCacheService.this.listener.onStatusChanged(pFileName, pStatus);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder around this instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Must be set first, because every receiver below registers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    ConnectivityCheck.init(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // From Android 8 a notification must name an existing channel. This creates the quiet, hidden
    // "audio_cache" channel that getNotificationBuilder uses.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field initializer has already built a map. It is replaced only when null or the EMPTY
    // instance, and it then gets the status listener.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapCallback);
    cacheMap.statusListener = statusListener;
    // Each receiver is registered only if not already present, and each filter carries
    // CATEGORY_DEFAULT to match the category the senders add.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.taylorswiftsongs.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.example.taylorswiftsongs.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.example.taylorswiftsongs.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.example.taylorswiftsongs.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.example.taylorswiftsongs.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Resets the in-flight name, which is null until this point.
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFileName = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.example.taylorswiftsongs.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so no reply can change state during shutdown.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Saves before cacheMap is set to null, because startSaving needs the map. Detaching the
    // callbacks stops late map events from reaching this destroyed service.
    saveCurrentCache();
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // intent and its action must be non-null. START_NOT_STICKY means the system does not restart
    // the service after killing it unless start intents are pending.
    String action = intent.getAction();

    if (action.equals("com.example.taylorswiftsongs.AudioCache.action.START")) {
      // Do nothing
    } else if (action.equals("com.example.taylorswiftsongs.AudioCache.action.SAVE_CACHE")) {
      String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
      // SAVE_CACHE and LOAD_CACHE fall back to the current file name when none is given.
      if ((fileName == null || fileName.length() == 0)) {
        if (currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.example.taylorswiftsongs.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED unset the save always runs. With it set, the save runs only if the
      // map has changed since the last save.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.example.taylorswiftsongs.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.example.taylorswiftsongs.extra.FILENAME");
      if ((fileName == null || fileName.length() == 0)) {
        if (currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
      }
      startLoading(fileName);
    } else if (action.equals("com.example.taylorswiftsongs.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.example.taylorswiftsongs.AudioCache.action.DOWNLOAD")) {
      boolean overwrite = intent.getBooleanExtra("com.example.taylorswiftsongs.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT");
      // The download result is discarded on this path. Bound callers get it from the return value
      // instead.
      download(intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI"), overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.example.taylorswiftsongs.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.example.taylorswiftsongs.extra.FROM_URI"));
    }

    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * If no map is registered under the name, this starts a fresh empty map, registers it and
   * requests a load. Otherwise it adopts the registered map, attaches this service's callbacks
   * and, when pDeleteCurrent is set, merges the outgoing map into it.
   */
  final void setCurrentFile(String pFileName, boolean pDeleteCurrent) {
    AudioCacheMap tempCacheMap = getCacheMap(pFileName);
    if (tempCacheMap == null) {
      cacheMap = new AudioCacheMap(mapCallback);
      cacheMap.statusListener = statusListener;
      putCacheMap(pFileName, cacheMap);
      startLoading(pFileName);
    } else {
      tempCacheMap.deleteCallback = mapCallback;
      tempCacheMap.statusListener = statusListener;
      if (pDeleteCurrent && cacheMap != null && tempCacheMap != cacheMap) {
        tempCacheMap.mergeFrom(cacheMap);
      }
      cacheMap = tempCacheMap;
    }
    // Set last, after the map has been chosen.
    currentFileName = pFileName;
  }

  /**
   * The map stays registered, so a save started just before still finds it; it no longer reports
   * to this service, and downloads tagged with the name now go to AudioCacheUpdater.
   */
  final void closeCacheFile(String pFileName) {
    // Other names are ignored. cacheMap stays the active map, so the accessors keep answering from
    // it.
    if (pFileName != null && pFileName.equals(currentFileName)) {
      if (cacheMap != null) {
        cacheMap.statusListener = null;
        cacheMap.deleteCallback = null;
      }
      currentFileName = "";
    }
  }

  /**
   * A generic error with an empty FILE extra and no ERROR_MESSAGE.
   */
  final void broadcastError() {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * FILE carries the key or name the error concerns. ERROR_MESSAGE carries the text.
   */
  final void broadcastErrorFor(String pFileName, String pError) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.ERROR_MESSAGE", pError);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILE", pFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * @param pFilename the filename to load
   */
  final void startLoading(String pFilename) {
    // Skips an empty or null name and a name already loading. The loader is started as an ordinary
    // service, not a foreground one.
    if (pFilename != null && pFilename.length() > 0 && !pFilename.equals(loadingFileName)) {
      // A load of the file being saved waits for the saver's reply.
      if (pFilename.equals(savingFileName)) {
        pendingLoadFileName = pFilename;
        return;
      }
      Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", pFilename);

      loadingFileName = pFilename;
      startService(loadIntent);
      if (pFilename.equals(pendingLoadFileName)) {
        pendingLoadFileName = "";
      }
    }
  }

  /**
   * Only for a file other than the current one that has a registered map. Example: current "a" and
   * loaded "b". The map of "b" receives the entries of "a", becomes the active map under "a", the
   * file "b" is deleted, flagged not-found and dropped from the registry. Returns true only when
   * this merge happened.
   */
  private boolean mergeLoadedAndDelete(String pFileName) {
    boolean deleted = false;
    if (pFileName != null && pFileName.length() > 0 && !pFileName.equals(currentFileName)) {
      AudioCacheMap tempCacheMap = getCacheMap(pFileName);
      if (tempCacheMap != null) {
        tempCacheMap.deleteCallback = mapCallback;
        tempCacheMap.statusListener = statusListener;
        if (tempCacheMap != cacheMap && cacheMap != null) {
          tempCacheMap.mergeFrom(cacheMap);
        }
        cacheMap = tempCacheMap;

        putCacheMap(currentFileName, cacheMap);
        // getFileStreamPath resolves the name in the app's private files directory.
        final File loadedFile = getFileStreamPath(pFileName);
        final String loadedFilePath = loadedFile.getAbsolutePath();
        if (loadedFile.exists()) {
          new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean pSuccess) {
              // The merged file's deletion result is not used
            }
          }).execute(loadedFilePath);
        }

        markNotFound(this, pFileName);
        if (pFileName != null && pFileName.length() > 0 && audioCacheMaps != null) {
          audioCacheMaps.remove(pFileName);
        }
        deleted = true;
      }
    }
    return deleted;
  }

  /**
   * @param pFilename the filename to save
   */
  final void saveCache(String pFilename) {
    startSaving(pFilename, cacheMap);
  }

  private void startSaving(String pFilename, AudioCacheMap pMap) {
    // A second save of the same name while one is in flight is dropped, not queued. The map is
    // registered before the saver starts, and the saver is given only the file name.
    if (pFilename != null && pFilename.length() > 0 && pMap != null && !pFilename.equals(savingFileName)) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(pFilename, pMap);
      saveIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", pFilename);
      savingFileName = pFilename;
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  final void broadcastLoaded(String pFileName) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", pFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String pFileName) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", pFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  void broadcastSaved(String pFileName) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILENAME", pFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Also sent for downloads completed through the updater, including ones this instance did not
   * start.
   */
  final void broadcastDownloaded(String pFromUri, String pToPath) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pFromUri);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", pToPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * pStatus must be non-null. The status travels as its enum name.
   */
  void broadcastStatus(String pFromUri, ItemStatus pStatus) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.STATUS", pStatus.name());
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FILE", pFromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String pFromUri, String pToPath) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pFromUri);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", pToPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  void broadcastDownloading(String pFromUri, String pToPath) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.DOWNLOADING");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pFromUri);
    broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", pToPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * ArraySet ignores duplicates, so a key recorded by download and again on DOWNLOADING is held
   * once.
   */
  private void addPendingDownload(String pKey) {
    if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
    pendingDownloads.add(pKey);
  }

  /**
   * @param pFromUri the URI to download, if not already existing
   */
  public final boolean downloadIfAbsent(String pFromUri) {
    return this.download(pFromUri, false, false, null);
  }

  /**
   * @param pFromUri the URI to download
   * @param pOverwrite true to overwrite existing files
   * @param pAutoplay true to activate the autoplay broadcast
   */
  public final boolean download(String pFromUri, boolean pOverwrite, boolean pAutoplay, PendingIntent pAutoplayIntent) {
    boolean result = true;

    // A repeated request for a pending key starts nothing and leaves the count unchanged.
    if (isPending(pFromUri)) return result;

    if (cacheMap != null && pFromUri != null && pFromUri.length() > 0) {
      // A key flagged as cached whose file has gone falls through to a fresh download. pOverwrite
      // only skips this check.
      if (!pOverwrite && cacheMap.isCached(pFromUri)) {
        final String toPath = cacheMap.getFilePath(pFromUri);

        if (new File(toPath).exists()) {
          cacheMap.setStatus(pFromUri, ItemStatus.READY);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.taylorswiftsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pFromUri);
          broadcastIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", toPath);
          broadcastManager.sendBroadcast(broadcastIntent);
          return true;
        }
      }
      // With no connectivity the method returns false.
      if (ConnectivityCheck.isAvailable()) {
        cacheMap.setStatus(pFromUri, ItemStatus.QUEUED);

        final String cachePath = cacheMap.getCacheDirectory();

        // The mkdirs result is ignored, since the directory may already exist.
        new File(cachePath).mkdirs();

        final String toPath = cacheMap.createFilePath(pFromUri);
        cacheMap.setPath(pFromUri, toPath);

        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.FROM_URI", pFromUri);
        // The target path is read back from the map after setPath instead of using the local
        // value.
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.TO_PATH", cacheMap.getFilePath(pFromUri));
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY", pAutoplay);
        // Tagging the download with currentFileName lets FileDownloaderReceiver tell current from
        // non-current replies later.
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.TIMESTAMP", System.currentTimeMillis());
        if (pAutoplayIntent != null) {
          downloadIntent.putExtra("com.example.taylorswiftsongs.extra.AUTOPLAY_INTENT", pAutoplayIntent);
        }
        // The downloader always receives OVERWRITE as false, whatever pOverwrite is.
        downloadIntent.putExtra("com.example.taylorswiftsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
        // Responses typed text/html are listed as unacceptable for audio downloads.
        unacceptableMIMETypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.taylorswiftsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count rises and the service enters the foreground only for a download that starts.
        // Each terminal downloader or updater broadcast for a pending key brings it back down.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        addPendingDownload(pFromUri);
      } else result = false;
    } else result = false;

    return result;
  }

  /**
   * @param pFromUri the URI to delete
   */
  public final boolean deleteCachedFile(final String pFromUri) {
    if (cacheMap != null && pFromUri != null && pFromUri.length() > 0 && ConnectivityCheck.isAvailable() && cacheMap.isCached(pFromUri)) {
      final String toPath = cacheMap.getFilePath(pFromUri);

      if (toPath != null && toPath.length() > 0) {
        if (new File(toPath).exists()) {
          new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted(boolean pSuccess) {
              if (pSuccess) {
                cacheMap.setCached(pFromUri, false);
                cacheMap.setStatus(pFromUri, ItemStatus.READY);
                broadcastDeleted(pFromUri, toPath);
              } else {
                broadcastErrorFor(pFromUri, getString(R.string.unable_to_delete_file, toPath));
              }
            }
          }).execute(toPath);
          return true;
        } else {
          cacheMap.setCached(pFromUri, false);
          cacheMap.setStatus(pFromUri, ItemStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  public final CacheItem getItem(String pKey) {
    // Falls back to CacheItem.empty() after onDestroy has cleared the map.
    return cacheMap != null ? cacheMap.getItem(pKey) : CacheItem.empty();
  }

  public final boolean hasItem(String pKey) {
    return cacheMap != null && cacheMap.contains(pKey);
  }

  public final boolean isCached(String pKey) {
    return cacheMap != null && cacheMap.isCached(pKey);
  }

  final boolean isPending(String pKey) {
    // Null-safe for both the set and the key.
    return pendingDownloads != null && pKey != null && pendingDownloads.contains(pKey);
  }

  public final void setItemFlag(String pReference, boolean pFlag) {
    // Sets the cached flag, not the status.
    if (cacheMap != null) cacheMap.setCached(pReference, pFlag);
  }

  public final String getFilePath(String pReference) {
    // Returns an empty string when there is no map.
    return cacheMap != null ? cacheMap.getFilePath(pReference) : "";
  }

  public final void setItemStatus(String pReference, ItemStatus pStatus) {
    if (cacheMap != null) cacheMap.setStatus(pReference, pStatus);
  }

  public final void setItemProgress(String pReference, int pProgress) {
    if (cacheMap != null) cacheMap.setProgress(pReference, pProgress);
  }

  /**
   * Receives each status change after it has been broadcast. Null means none.
   */
  private StatusListener listener;
}
