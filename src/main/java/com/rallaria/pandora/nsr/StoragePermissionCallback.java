/*
 * Carries a pending gallery save across the storage permission dialog started by
 * scanSavedMediaFile. If permission is granted, it starts a MediaSaveTask on a new thread with the
 * stored values. If it is denied, it reports -17 for the original session through the owner's
 * listener, and no save is run.
 */
package com.rallaria.pandora.nsr;

import recorder.core.impl.base.util.PermissionCallback;

import android.media.MediaScannerConnection;

public class StoragePermissionCallback implements PermissionCallback {
  public final IRecorderProtocol owner;
  public final boolean isPicture;
  public final String path;
  public final String name;
  public final MediaScannerConnection.OnScanCompletedListener listener;
  /** The session id from scanSavedMediaFile, under which the result is reported. */
  public final int sessionId;

  public StoragePermissionCallback(IRecorderProtocol owner, boolean isPicture, String path, String name,
      MediaScannerConnection.OnScanCompletedListener listener, int sessionId) {
    this.owner = owner;
    this.isPicture = isPicture;
    this.path = path;
    this.name = name;
    this.listener = listener;
    this.sessionId = sessionId;
  }

  @Override
  public void onResult(String permission, boolean granted) {
    if (granted) {
      new Thread(new MediaSaveTask(this)).start();
    } else {
      owner.recordListener.onRecordStatus(sessionId, -17, "WRITE_EXTERNAL_STORAGE denied");
    }
  }
}
