package com.rallaria.pandora.nsr;

import recorder.core.impl.base.util.PermissionCallback;

import android.media.MediaScannerConnection;

/**
 * Resumes a gallery save below API 29 once the write-permission dialog returns.
 */
public class StoragePermissionCallback implements PermissionCallback {
  public final IRecorderProtocol owner;
  public final boolean isPicture;
  public final String path;
  public final String name;
  public final MediaScannerConnection.OnScanCompletedListener listener;
  /**
   * The session id from scanSavedMediaFile, used as the status code when reporting the result.
   */
  public final int statusCode;

  public StoragePermissionCallback(IRecorderProtocol owner, boolean isPicture, String path, String name,
      MediaScannerConnection.OnScanCompletedListener listener, int statusCode) {
    this.owner = owner;
    this.isPicture = isPicture;
    this.path = path;
    this.name = name;
    this.listener = listener;
    this.statusCode = statusCode;
  }

  @Override
  public void onResult(String permission, boolean granted) {
    if (granted) {
      new Thread(new MediaSaveTask(this)).start();
    } else {
      // A denial is reported as -17, and nothing is saved.
      owner.recordListener.onRecordStatus(statusCode, -17, "WRITE_EXTERNAL_STORAGE denied");
    }
  }
}
