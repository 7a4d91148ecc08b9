package com.ixdaren.taylorswiftsongs;

import android.net.Uri;
import android.os.Environment;

import com.ixdaren.taylorswiftsongs.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI. ConcurrentHashMap because CacheSyncTask,
 * the saver and the updater read and write it from their own threads.
 */
public class AudioCacheMap {
  public interface DeleteResultCallback {
    void onDeleteResult(String pKey, String pFileName, boolean pResult);
  }

  /**
   * Shared stand-in for "no map"; AudioCacheService.onCreate replaces it with a fresh map.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Bumped whenever the layout written by writeTo changes.
   */
  private static final int FILE_VERSION = 1;

  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  /**
   * Attached and cleared by AudioCacheService along with statusListener; the map itself deletes
   * no files.
   */
  public DeleteResultCallback deleteCallback;
  public StatusListener statusListener;

  public AudioCacheMap(DeleteResultCallback pDeleteCallback) {
    deleteCallback = pDeleteCallback;
  }

  public boolean contains(String pKey) {
    return pKey != null && items.containsKey(pKey);
  }

  /**
   * An unknown key gives an empty item that belongs to no map.
   */
  public CacheItem getItem(String pKey) {
    CacheItem item = pKey != null ? items.get(pKey) : null;
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Setters create the item on first use, so a track queued for download is in the map at once.
   */
  private CacheItem obtainItem(String pKey) {
    CacheItem item = items.get(pKey);
    if (item == null) {
      item = new CacheItem();
      items.put(pKey, item);
    }
    return item;
  }

  public ItemStatus getStatus(String pKey) {
    return getItem(pKey).status;
  }

  public void setStatus(String pKey, ItemStatus pStatus) {
    if (pKey == null) return;
    obtainItem(pKey).status = pStatus;
    if (statusListener != null) statusListener.onStatusChanged(pKey, pStatus);
  }

  public boolean isCached(String pKey) {
    return getItem(pKey).keep;
  }

  public void setCached(String pKey, boolean pCached) {
    if (pKey != null) obtainItem(pKey).keep = pCached;
  }

  public void setProgress(String pKey, int pProgress) {
    if (pKey != null) obtainItem(pKey).progress = pProgress;
  }

  /**
   * The same folder getExternalFilesDir(null) gives, built without a Context because the service
   * creates its map before it has one. CacheSyncTask checks external storage for that reason.
   */
  public String getCacheDirectory() {
    return new File(Environment.getExternalStorageDirectory(),
        "Android/data/com.ixdaren.taylorswiftsongs/files/audio_cache").getAbsolutePath();
  }

  /**
   * The URI's last path segment, for example "track3.mp3", inside the cache directory; the hash
   * of the URI stands in when it has no path.
   */
  public String createFilePath(String pKey) {
    String name = Uri.parse(pKey).getLastPathSegment();
    if (name == null || name.length() == 0) name = Integer.toHexString(pKey.hashCode());
    return new File(getCacheDirectory(), name).getAbsolutePath();
  }

  /**
   * Only the file name is kept, so the cache directory can move without rewriting the map.
   */
  public void setPath(String pKey, String pPath) {
    if (pKey != null && pPath != null) obtainItem(pKey).fileName = new File(pPath).getName();
  }

  /**
   * pReference is a key, or a bare file name such as CacheItem.fileName. A key without a file
   * gives "".
   */
  public String getFilePath(String pReference) {
    if (pReference == null) return "";
    String name = pReference;
    CacheItem item = items.get(pReference);
    if (item != null) name = item.fileName;
    if (name == null || name.length() == 0) return "";
    return new File(getCacheDirectory(), name).getAbsolutePath();
  }

  /**
   * Entries of pOther replace entries of this map under the same key.
   */
  public void mergeFrom(AudioCacheMap pOther) {
    if (pOther != null && pOther != this) items.putAll(pOther.items);
  }

  /**
   * The map file layout shared by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
   */
  void writeTo(DataOutputStream pOut) throws IOException {
    pOut.writeInt(FILE_VERSION);
    Map<String, CacheItem> snapshot = new HashMap<>(items);
    pOut.writeInt(snapshot.size());
    for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
      CacheItem item = entry.getValue();
      pOut.writeUTF(entry.getKey());
      pOut.writeUTF(item.fileName != null ? item.fileName : "");
      pOut.writeBoolean(item.keep);
      pOut.writeUTF(item.status.name());
      pOut.writeInt(item.progress);
    }
  }

  static AudioCacheMap readFrom(DataInputStream pIn) throws IOException {
    int version = pIn.readInt();
    if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
    AudioCacheMap map = new AudioCacheMap(null);
    int count = pIn.readInt();
    for (int i = 0; i < count; i++) {
      CacheItem item = new CacheItem();
      String key = pIn.readUTF();
      item.fileName = pIn.readUTF();
      item.keep = pIn.readBoolean();
      item.status = ItemStatus.valueOf(pIn.readUTF());
      item.progress = pIn.readInt();
      map.items.put(key, item);
    }
    return map;
  }
}
