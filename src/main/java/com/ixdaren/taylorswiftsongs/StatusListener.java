package com.ixdaren.taylorswiftsongs;

import com.ixdaren.taylorswiftsongs.CacheItem.ItemStatus;

/**
 * Told by an AudioCacheMap whenever an item's status is set.
 */
public interface StatusListener {
  void onStatusChanged(String pKey, ItemStatus pStatus);
}
