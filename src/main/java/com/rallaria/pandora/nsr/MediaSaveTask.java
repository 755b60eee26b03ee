/*
 * Runs a gallery save that waited for storage permission. It reads the image-or-video choice,
 * path, name and listener from the given StoragePermissionCallback and saves through its owner's
 * host activity.
 */
package com.rallaria.pandora.nsr;

import app.system.util.DeviceUtils;

public class MediaSaveTask implements Runnable {
  public final StoragePermissionCallback callback;

  public MediaSaveTask(StoragePermissionCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    StoragePermissionCallback callback = this.callback;
    if (callback.isPicture) {
      DeviceUtils.saveImageToGallery(callback.owner.hostActivity, callback.path, callback.name, callback.listener);
    } else {
      DeviceUtils.saveVideoToGallery(callback.owner.hostActivity, callback.path, callback.name, callback.listener);
    }
  }
}
