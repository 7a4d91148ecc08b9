package com.ixdaren.taylorswiftsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. AudioCacheService.onCreate calls init, since the callers
 * (the service and CacheSyncTask's background thread) pass no Context.
 */
final class ConnectivityCheck {
  private static Context appContext;

  private ConnectivityCheck() {
  }

  static void init(Context pContext) {
    appContext = pContext.getApplicationContext();
  }

  private static NetworkInfo activeNetwork() {
    if (appContext == null) return null;
    ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  /**
   * True when a network is there, even if it is still connecting.
   */
  static boolean isAvailable() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isAvailable();
  }

  static boolean isConnected() {
    NetworkInfo info = activeNetwork();
    return info != null && info.isConnected();
  }
}
