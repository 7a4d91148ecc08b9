package com.ixdaren.taylorswiftsongs;

/**
 * One entry of an AudioCacheMap: the cached file of a track and its download or play state.
 */
public class CacheItem {
  /**
   * Stored by name in the map file and sent by name in STATUS_CHANGE broadcasts.
   */
  public enum ItemStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * True while the file is kept in the cache directory.
   */
  public boolean keep;
  /**
   * Name of the file inside the cache directory; empty until a download is started.
   */
  public String fileName = "";
  public ItemStatus status = ItemStatus.NONE;
  /**
   * Stored play position of the track, reset by rewind.
   */
  public int progress;

  /**
   * A fresh item on each call, so a caller that changes it changes no map.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
