package com.ixdaren.taylorswiftsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result back on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onDeleted(boolean pSuccess);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback pCallback) {
    callback = pCallback;
  }

  @Override
  protected Boolean doInBackground(String... pPaths) {
    return new File(pPaths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean pResult) {
    if (callback != null) callback.onDeleted(pResult);
  }
}
