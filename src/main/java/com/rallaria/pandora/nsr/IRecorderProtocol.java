/*
 * Serves as the base for screen recorders. Subclasses supply the recording lifecycle through the
 * abstract methods, while this class keeps the shared state (listener, frame size, capture source,
 * host activity, merge temp path) and does the post-processing. That work covers building cover
 * thumbnails and sampled MD5 digests into video info JSON, cutting and merging segments with
 * MMCodecSdk, joining images or header and tail clips through an extension class loaded by
 * reflection, and saving media to the gallery behind a storage permission flow. Results go to
 * OnRecordListener.onRecordStatus as (id, code, message), with 0 for success and negative codes
 * for failures. initRecordEnv and setRecordListener are expected to run before the post-processing
 * calls.
 */
package com.rallaria.pandora.nsr;

import recorder.core.impl.base.util.HashUtil;
import screenrec.sdk.core.module.util.FileUtils;
import app.core.AppContext;
import recorder.core.impl.base.util.TransCodeListener;
import recorder.core.sdk.service.RecordService;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import recorder.engine.media.video.VideoEditInfo;
import recorder.engine.media.video.VideoInfo;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;
import app.system.util.DeviceUtils;
import recorder.engine.media.video.model.TimeRange;
import recorder.sdk.core.internal.window.record.PermissionDialogTask;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class IRecorderProtocol {
  /**
   * Static, so one value is shared by every recorder instance.
   */
  public static int currentRecordType;
  /**
   * Frame size of the recorded video. createThumbnail fills each value from a decoded frame while
   * it is still 0, and buildVideoInfo copies both into each VideoInfo.
   */
  public int videoWidth;
  public int videoHeight;
  /**
   * Receives every status report. Several methods below call it without a null check, so
   * setRecordListener must run before them.
   */
  public OnRecordListener recordListener;
  public MediaProjection mediaProjection;
  public VirtualDisplay virtualDisplay;
  /**
   * Set by initRecordEnv and used for content resolver access, asset loading and gallery saves.
   * While it is null, the content uri lookups throw inside their inner try and fall back to plain
   * file paths.
   */
  public Activity hostActivity;
  /**
   * Handed to each VideoEditInfo built by generateMomentVideo. It is cleared after a merge
   * succeeds, so the next batch is built with null.
   */
  public String mergeTempPath;
  /**
   * 0 means system capture, 1 texture capture and 2 surface capture, as set by setCaptureSource.
   */
  public int captureSource;
  /**
   * Free storage floor in MB used by isFreeDiskSpaceEnough; 0 turns the check off.
   */
  public int minAvailableSpaceMB = 0;
  public Activity ownerActivity;

  public IRecorderProtocol() {
  }

  public IRecorderProtocol(Activity activity) {
    this.ownerActivity = activity;
  }

  /**
   * No-op by default; recorders that need it override it.
   */
  public void startRecord() {
  }

  public void stopServiceIfNeed() {
  }

  public abstract void stopRecord(int sessionId);

  public abstract void pauseRecord();

  public abstract void resumeRecord();

  public abstract void setShareRenderContext();

  public abstract void onPostRender();

  public abstract void prepareRecordEnv(int sessionId);

  /**
   * Resets the capture source to system capture, so setCaptureSource must be called after this
   * method to choose texture or surface capture.
   */
  public void initRecordEnv(Activity activity) {
    this.hostActivity = activity;
    this.captureSource = 0;
  }

  /**
   * Builds one VideoInfo. createThumbnail, called with toFile true, writes the cover PNG, returns
   * its path and fills duration and size into info, while the md5 comes from getVideoChanceToMD5.
   * Any exception makes the whole result null. That includes a null thumbnail result, which makes
   * new String throw a NullPointerException.
   */
  public VideoInfo buildVideoInfo(final String videoPath, final TimeRange[] original, final TimeRange[] fixed, final long timeUs, final boolean withCover) {
    VideoInfo info = new VideoInfo();
    try {
      // With withCover false the returned bytes are the fixed "cover not generated" message, so
      // that text becomes the cover string.
      final byte[] bytes = this.createThumbnail(videoPath, timeUs, true, info, withCover, false);
      info.cover = new String(bytes);
      info.md5 = this.getVideoChanceToMD5(videoPath);
      // Copied after createThumbnail, because that call sets the recorder's width and height from
      // the frame while they are still 0.
      info.videoWidth = this.videoWidth;
      info.videoHeight = this.videoHeight;
      info.localVideoPath = videoPath;
      info.originalTimeStamps = original;
      info.trueTimeStamps = null;
    } catch (Exception ex) {
      LogUtil.e("PSR IRecorderProtocol", "createOneVideoInfo : " + ex.getMessage());
      info = null;
    }
    return info;
  }

  /**
   * The cover is taken at 1,000,000 us, one second into the cut video, and the cut time ranges are
   * stored as the original stamps. A null input gives null.
   */
  public VideoInfo createOneVideoInfo(final VideoCutAudioInfo cutInfo) {
    if (cutInfo == null) {
      return null;
    } else {
      return this.buildVideoInfo(cutInfo.destVideoPath, cutInfo.timestamps, null, 1000000L, cutInfo.enabled);
    }
  }

  /**
   * Runs on the caller's thread and expects JSON like {"paths":[...], "timeUs":[...]}. timeUs is
   * optional and gives per-path cover times in microseconds, 0 when absent. Paths whose info fails
   * are logged and left out, and the rest are reported as a JSON array with code 0. A parse error,
   * or a timeUs array shorter than paths, reports -1 with the exception message instead.
   */
  public void generateVideoInfoJson(final int sessionId, final String json, final boolean withCover) {
    try {
      final JSONObject jsonObject = new JSONObject(json);
      final JSONArray paths = jsonObject.getJSONArray("paths");
      final JSONArray times = jsonObject.has("timeUs") ? jsonObject.getJSONArray("timeUs") : null;
      final JSONArray infos = new JSONArray();
      for (int i = 0; i < paths.length(); ++i) {
        final String path = paths.getString(i);
        long timeUs = 0L;
        if (times != null) {
          timeUs = times.getLong(i);
        }
        final VideoInfo info = this.buildVideoInfo(path, null, null, timeUs, withCover);
        if (info != null) {
          infos.put(info.toJson());
        } else {
          LogUtil.d("PSR IRecorderProtocol", "create video info error : " + path);
        }
      }
      if (this.recordListener != null) {
        this.recordListener.onRecordStatus(sessionId, 0, infos.toString());
      }
    } catch (Exception ex) {
      if (this.recordListener != null) {
        this.recordListener.onRecordStatus(sessionId, -1, ex.getMessage());
      }
    }
  }

  /**
   * Works on a new thread and returns at once. With withCover it reports an array of one-entry
   * objects, each mapping a path to its thumbnail file path. Without it, it reports one object
   * mapping each path to its sampled MD5. "closest" chooses an exact-frame seek over the nearest
   * sync frame, and an empty paths array reports "[]".
   */
  public void generatePandoraJson(final int sessionId, final String json, final boolean withCover) {
    LogUtil.e("PSR IRecorderProtocol", json);
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final JSONObject jsonObject = new JSONObject(json);
          final JSONArray paths = jsonObject.getJSONArray("paths");
          final JSONArray times = jsonObject.has("timeUs") ? jsonObject.getJSONArray("timeUs") : null;
          final boolean closest = jsonObject.has("closest") ? jsonObject.getBoolean("closest") : false;
          final JSONArray result = new JSONArray();
          JSONObject resp = null;

          for (int i = 0; i < paths.length(); ++i) {
            final String path = paths.getString(i);
            if (withCover) {
              final JSONObject item = new JSONObject();
              final long timeUs = (times == null) ? 0L : times.getLong(i);
              final byte[] bytes = IRecorderProtocol.this.createThumbnail(path, timeUs, true, null, true, closest);
              item.put(path, new String(bytes));
              result.put(item);
            } else {
              // resp is only created when withCover is false and at least one path exists; it then
              // replaces result as the reply.
              if (resp == null) {
                resp = new JSONObject();
              }

              resp.put(path, IRecorderProtocol.this.getVideoChanceToMD5(path));
            }
          }

          IRecorderProtocol.this.recordListener.onRecordStatus(sessionId, 0, resp == null ? result.toString() : resp.toString());
        } catch (Exception ex) {
          OnRecordListener recordListener = IRecorderProtocol.this.recordListener;
          if (recordListener != null) {
            recordListener.onRecordStatus(sessionId, -1, ex.getMessage());
          }
        }
      }
    }).start();
  }

  /**
   * Turns each VideoEditInfo into a VideoCutAudioInfo and hands the whole batch to
   * MMCodecSdk.VideoCutMerge. An empty list throws at get(0) before the try, so the caller's catch
   * handles it. On failure the report's first argument is the first item's mode, or 3 when that
   * mode is -1 or the item is null, and the code is -911. For example, mode 5 reports (5, -911,
   * message).
   */
  public final void mergeVideoSegments(final List<VideoEditInfo> list, final String s, final String s2, final boolean enabled) {
    VideoCutAudioInfo[] cutInfos = new VideoCutAudioInfo[list.size()];
    VideoEditInfo first = list.get(0);
    int statusCode;
    try {
      for (int i = 0; i < list.size(); ++i) {
        final VideoEditInfo editInfo = list.get(i);
        cutInfos[i] = new VideoCutAudioInfo();
        String destVideo = editInfo.destVideo;
        // A fresh output path is made when the mode is -1 or the given destination is empty or
        // missing. For item 2, a created path "/dir/v.mp4" becomes "/dir/v_2.mp4", so items in one
        // batch get separate files.
        if (editInfo.mode == -1 || destVideo.isEmpty() || !new File(destVideo).exists()) {
          final String newPath = FileUtils.createVideoPath(5, false);
          destVideo = newPath.substring(0, newPath.lastIndexOf(".")) + "_" + i + ".mp4";
        }
        cutInfos[i].enabled = enabled;
        cutInfos[i].speed = editInfo.speed;
        cutInfos[i].srcVideoPath = editInfo.srcVideo;
        cutInfos[i].destVideoPath = destVideo;
        cutInfos[i].srcAudioFilePath = editInfo.bgmFilePath;
        cutInfos[i].timestamps = new TimeRange[editInfo.timeStamps.length];
        for (int j = 0; j < editInfo.timeStamps.length; ++j) {
          // Only ranges at least 3000 long (end minus start) are copied. A shorter range is logged
          // and its slot stays null in the array given to the codec.
          if (editInfo.timeStamps[j].end - editInfo.timeStamps[j].start >= 3000L) {
            cutInfos[i].timestamps[j] = new TimeRange(0L, 0L);
            cutInfos[i].timestamps[j].start = editInfo.timeStamps[j].start;
            cutInfos[i].timestamps[j].end = editInfo.timeStamps[j].end;
          }
          else {
            LogUtil.e("PSR IRecorderProtocol", "timestamp filtered by the limit of 3000");
          }
        }
      }

      MMCodecSdk.instance.VideoCutMerge(cutInfos);
      // Cleared only after success, so VideoEditInfo objects built later get null as their temp
      // path.
      mergeTempPath = null;
    } catch (Exception ex) {
      LogUtil.e("PSR IRecorderProtocol", ex.getMessage());
      if (first != null) {
        final int mode = first.mode;
        statusCode = 3;
        if (mode != -1) {
          statusCode = mode;
        }
      } else {
        statusCode = 3;
      }
      recordListener.onRecordStatus(statusCode, -911, ex.getMessage());
    }
  }

  /**
   * Forwards to the listener only when one is set; used by the merge methods and their callbacks.
   */
  public void dispatchResult(final int sessionId, final int statusCode, final String message) {
    OnRecordListener recordListener = this.recordListener;
    if (recordListener != null) {
      recordListener.onRecordStatus(sessionId, statusCode, message);
    }
  }

  /**
   * The status code reported is mode, except -1, which is reported as 3. An empty array throws at
   * get(0) and is reported as invalid input (-1).
   */
  public void generateMomentVideo(final int mode, final String json) {
    // With no listener nothing could receive results, so the request is dropped after a log line.
    if (this.recordListener == null) {
      LogUtil.d("PSR IRecorderProtocol", "please setScreenRecordListener first");
      return;
    }

    final ArrayList<VideoEditInfo> list = new ArrayList<>();
    try {
      final JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); ++i) {
        // Every entry is parsed with the same mode and the current mergeTempPath.
        final VideoEditInfo videoEditInfo = new VideoEditInfo(mode, this.mergeTempPath);
        videoEditInfo.parseJson(jsonArray.getJSONObject(i));
        list.add(videoEditInfo);
      }

      // Only the first entry is checked: an empty srcVideo there is taken to mean nothing has been
      // recorded yet, reported as code -2.
      if (list.get(0).srcVideo == null || list.get(0).srcVideo.isEmpty()) {
        LogUtil.d("PSR IRecorderProtocol", "please invoke startRecord first");
        recordListener.onRecordStatus(mode == -1 ? 3 : mode, -2, "please invoke startRecord first");
        return;
      }
      // The first entry's cover flag decides cover handling for the whole batch.
      boolean isAddCoverFrame = list.get(0).cover;
      this.mergeVideoSegments(list, "", "", isAddCoverFrame);
    } catch (Exception ex) {
      recordListener.onRecordStatus(mode == -1 ? 3 : mode, -1, "video edit info invalid");
    }
  }

  /**
   * Opens the video through the content resolver, falling back to a file path. With videoInfo it
   * also stores duration and byte size. The frame at timeUs, or at 0 when that fails, is scaled to
   * fit the ParamCache bounds. With toFile false its PNG bytes are returned; with toFile true it
   * is written to a new thumbnail file and the path's bytes are returned. Failures return null.
   */
  public byte[] createThumbnail(final String path, final long timeUs, final boolean toFile, final VideoInfo videoInfo, final boolean withCover, final boolean closest) {
    final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    FileOutputStream fileOutputStream = null;
    Bitmap bitmap = null;
    ParcelFileDescriptor fileDescriptor = null;
    try {
      long size;
      try {
        final Uri uri = Uri.parse(path);
        fileDescriptor = this.hostActivity.getContentResolver().openFileDescriptor(uri, "r");
        if (fileDescriptor != null) {
          mediaMetadataRetriever.setDataSource(fileDescriptor.getFileDescriptor());
          size = fileDescriptor.getStatSize();
        } else {
          mediaMetadataRetriever.setDataSource(path);
          size = new File(path).length();
        }
      } catch (Exception ex) {
        // not readable as a content uri, treat it as a plain file path
        mediaMetadataRetriever.setDataSource(path);
        size = new File(path).length();
      }

      // A missing duration makes parseDouble throw, so the whole call returns null.
      if (videoInfo != null) {
        // The duration comes in milliseconds; dividing by 1000.0 stores seconds.
        videoInfo.duration = Double.parseDouble(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
        videoInfo.size = size;
      }
      // Checked after the metadata step, so buildVideoInfo still gets duration and size when no
      // cover is wanted.
      if (!withCover) {
        return "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);
      }

      // OPTION_CLOSEST decodes the exact frame at timeUs; OPTION_CLOSEST_SYNC takes a nearby key
      // frame.
      final int option = closest ? MediaMetadataRetriever.OPTION_CLOSEST : MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
      bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs, option);
      if (bitmap == null) {
        // Falls back to the frame at time 0; if that also fails the result is null.
        bitmap = mediaMetadataRetriever.getFrameAtTime(0L, option);
        if (bitmap == null) {
          return null;
        }
      }

      // Both bounds come from ParamCache, each defaulting to 200.
      final float maxWidth = ParamCache.getInt(100016, 200);
      final float maxHeight = ParamCache.getInt(100017, 200);
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      final float srcWidth = width;
      final float scaleX = maxWidth / srcWidth;
      final float srcHeight = height;
      final float scaleY = maxHeight / srcHeight;
      // The decoded frame size is used for the recorder only while none is set yet.
      if (this.videoWidth == 0) {
        this.videoWidth = width;
      }
      if (this.videoHeight == 0) {
        this.videoHeight = height;
      }
      // Scales down only when the frame exceeds both bounds, keeping the aspect ratio by using the
      // smaller factor. A 1280x720 frame with 200x200 bounds gives factors 0.15625 and about
      // 0.278, so it becomes 200x113 (720 * 0.15625 = 112.5, rounded up). A 150x1000 frame has a
      // horizontal factor above 1 and is left unscaled.
      if (scaleX > 0.0f && scaleY > 0.0f && scaleX < 1.0f && scaleY < 1.0f) {
        final float min = Math.min(scaleX, scaleY);
        width = Math.round(srcWidth * min);
        height = Math.round(min * srcHeight);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
      }

      if (!toFile) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
      }

      // The file name is built from the final, possibly scaled, size.
      final String thumbnailPath = FileUtils.createThumbnailPath(width, height);
      if (thumbnailPath == null) {
        LogUtil.d("PSR IRecorderProtocol", "can not create thumbnail path");
        return null;
      }
      final File file = new File(thumbnailPath);
      // A failed createNewFile is only logged; the FileOutputStream below then creates the file or
      // throws into the catch.
      if (!file.exists() && !file.createNewFile()) {
        LogUtil.e("PSR IRecorderProtocol", "can not create file " + file.getAbsolutePath());
      }
      fileOutputStream = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
      // Returns the path, not the image, as bytes in the platform default charset.
      return thumbnailPath.getBytes();
    } catch (Exception ex) {
      LogUtil.d("PSR IRecorderProtocol", ex.getMessage());
      return null;
    } finally {
      // Runs on every return path, including the withCover message and the null results, closing
      // the descriptor and stream, recycling the bitmap and releasing the retriever.
      try {
        if (fileDescriptor != null) {
          fileDescriptor.close();
        }
        if (bitmap != null) {
          bitmap.recycle();
        }
        if (fileOutputStream != null) {
          fileOutputStream.close();
        }
        mediaMetadataRetriever.release();
      } catch (Exception ex) {
        LogUtil.d("PSR IRecorderProtocol", ex.getMessage());
      }
    }
  }

  /**
   * Returns null for a null argument and an empty string when the file can't be read, so callers
   * can tell the two cases apart. Otherwise it returns HashUtil's MD5 digest of the 512 sampled
   * bytes.
   */
  public String getVideoChanceToMD5(final String uri) {
    if (uri == null) {
      LogUtil.e("PSR IRecorderProtocol", "filePath is null");
      return null;
    }

    FileInputStream fileInputStream = null;
    ParcelFileDescriptor fileDescriptor = null;
    try {
      final Uri parsed = Uri.parse(uri);
      try {
        fileDescriptor = hostActivity.getContentResolver().openFileDescriptor(parsed, "r");
        if (fileDescriptor != null) {
          fileInputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        } else {
          fileInputStream = new FileInputStream(new File(uri));
        }
      } catch (Exception ex) {
        // not readable as a content uri, treat it as a plain file path
        fileInputStream = new FileInputStream(new File(uri));
      }

      // hash only the first and the last 256 bytes of the file
      final byte[] bytes = new byte[512];
      // For a stream of 512 bytes or less, one read fills the buffer from the start and the
      // remaining slots stay 0.
      if (fileInputStream.available() <= 512) {
        fileInputStream.read(bytes);
      } else {
        // Offsets come from available(). For a 1000-byte stream: reads bytes 0-255, available is
        // then 744, skips 488, then reads bytes 744-999.
        fileInputStream.read(bytes, 0, 256);
        fileInputStream.skip(fileInputStream.available() - 256);
        fileInputStream.read(bytes, 256, 256);
      }
      return HashUtil.digest(bytes, "MD5");
    } catch (Exception ex) {
      LogUtil.e("PSR IRecorderProtocol", "getVideoChanceToMD5 : " + ex.getMessage());
      return "";
    } finally {
      try {
        if (fileInputStream != null) {
          fileInputStream.close();
        }
        if (fileDescriptor != null) {
          fileDescriptor.close();
        }
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Writes no file itself. The output is expected as merge_<name> beside src, and an existing one
   * is reported at once with code 0 and its absolute path, so repeated calls skip the work. A
   * missing src gives -2 and a missing image -1. Otherwise the image and source go to
   * VideoUtilExt.transCoder with false as its last argument, and its callback result is forwarded
   * unchanged.
   */
  public void videoMergeImage(final int sessionId, final String src, final String img, final boolean z) {
    if (src == null || src.isEmpty()) {
      dispatchResult(sessionId, -2, "src path is empty");
      return;
    }

    if (img == null || img.isEmpty()) {
      dispatchResult(sessionId, -1, "img path is empty");
      return;
    }

    File file = new File(src);
    String parent = (file.exists()) ? file.getParent() : null;
    String fileName = "merge_" + FileUtils.getFileName(src);

    StringBuffer buffer = new StringBuffer();
    buffer.append(parent);
    buffer.append(File.separator);
    buffer.append(fileName);
    File mergeFile = new File(buffer.toString());
    if (mergeFile.exists()) {
      dispatchResult(sessionId, 0, mergeFile.getAbsolutePath());
      return;
    }

    try {
      // VideoUtilExt is looked up by reflection so it can be absent; then only a log line is
      // written and no status is dispatched. Otherwise its result is dispatched.
      final Class<?> extClass = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
      final Class<?>[] classes = { String.class, String.class, TransCodeListener.class, Boolean.TYPE };
      Method merger = extClass.getMethod("transCoder", classes);
      merger.invoke(null, img, src, new TransCodeListener() {
        @Override
        public void onResult(int code, int extra, String msg) {
          dispatchResult(sessionId, code, msg);
        }
      }, false);
    } catch (Exception ex) {
      LogUtil.e("PSR IRecorderProtocol", "not found VideoUtilExt and ignore header and tail operate : " + ex.getMessage());
    }
  }

  /**
   * Uses the same src check and merge_ shortcut as videoMergeImage, but at least one of header and
   * tail must be given, else -1. Both are passed to transCoder, the header with true and the tail
   * with false. Each callback is forwarded, so one session can receive two results.
   */
  public void videoMergeInner(final int sessionId, String src, String header, String tail) {
    if (src == null || src.isEmpty()) {
      recordListener.onRecordStatus(sessionId, -2, "src path is empty");
      return;
    }

    if ((header == null || header.isEmpty()) && (tail == null || tail.isEmpty())) {
      recordListener.onRecordStatus(sessionId, -1, "header and tail both empty");
      return;
    }

    File file = new File(src);
    String parent = (file.exists()) ? file.getParent() : null;
    String fileName = "merge_" + FileUtils.getFileName(src);

    StringBuffer buffer = new StringBuffer();
    buffer.append(parent);
    buffer.append(File.separator);
    buffer.append(fileName);
    File mergeFile = new File(buffer.toString());
    if (mergeFile.exists()) {
      dispatchResult(sessionId, 0, mergeFile.getAbsolutePath());
      return;
    }

    // One-element arrays let the anonymous listeners store "msg:code" through a final local.
    final String[] headerResult = {"init"};
    final String[] tailResult = {"init"};
    try {
      final Class<?> extClass = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
      final Class<?>[] classes = { String.class, String.class, TransCodeListener.class, Boolean.TYPE };
      Method merger = extClass.getMethod("transCoder", classes);
      merger.invoke(null, header, src, new TransCodeListener() {
        @Override
        public void onResult(int code, int extra, String msg) {
          headerResult[0] = msg + ':' + code;
          dispatchResult(sessionId, code, msg);
        }
      }, true);
      merger.invoke(null, tail, src, new TransCodeListener() {
        @Override
        public void onResult(int code, int extra, String msg) {
          tailResult[0] = msg + ':' + code;
          dispatchResult(sessionId, code, msg);
        }
      }, false);
    } catch (Exception ex) {
      LogUtil.e("PSR IRecorderProtocol", "not found VideoUtilExt and ignore header and tail operate : " + ex.getMessage());
    }
  }

  /**
   * When the IsSupportGallery setting is off, it reports code 0 with the name of the skipped step
   * and saves nothing. Otherwise the save runs on a new thread. From Android 10 (Q) no storage
   * permission is checked; below it, WRITE_EXTERNAL_STORAGE must be held or is requested first.
   */
  public void scanSavedMediaFile(int sessionId, String path, String name, MediaScannerConnection.OnScanCompletedListener listener, boolean isImage) {
    if (!RecordSettings.instance.getBoolean("IsSupportGallery", false)) {
      this.recordListener.onRecordStatus(sessionId, 0, isImage ? "movePictureToAlbum" : "moveVideoToAlbum");
      return;
    }
    Thread thread;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          if (isImage) {
            DeviceUtils.saveImageToGallery(IRecorderProtocol.this.hostActivity, path, name, listener);
          } else {
            DeviceUtils.saveVideoToGallery(IRecorderProtocol.this.hostActivity, path, name, listener);
          }
        }
      });
    } else {
      if (!DeviceUtils.hasPermission(hostActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        Activity activity = hostActivity;
        StoragePermissionCallback callback = new StoragePermissionCallback(this, isImage, path, name, listener, sessionId);
        // The dialog is shown on the UI thread, and the save continues in
        // StoragePermissionCallback once the user answers.
        AppContext.runOnUiThread(new PermissionDialogTask(activity, callback, "android.permission.WRITE_EXTERNAL_STORAGE"));
        return;
      }
      thread = new Thread(new Runnable() {
        @Override
        public void run() {
          if (isImage) {
            DeviceUtils.saveImageToGallery(IRecorderProtocol.this.hostActivity, path, name, listener);
          } else {
            DeviceUtils.saveVideoToGallery(IRecorderProtocol.this.hostActivity, path, name, listener);
          }
        }
      });
    }
    thread.start();
  }

  /**
   * 1 selects texture capture and may load the vulkanrt library, 2 selects surface capture, and
   * any other value falls back to system capture (0).
   */
  public void setCaptureSource(int src) {
    if (src == 1) {
      this.captureSource = 1;
      // The library is loaded only when ParamCache entry 103202 (default 10) equals 11. After a
      // successful load, VulkanRTSdk.libraryLoaded keeps it from being loaded again.
      if (ParamCache.getInt(103202, 10) == 11) {
        if (!VulkanRTSdk.libraryLoaded) {
          try {
            System.loadLibrary("vulkanrt");
            VulkanRTSdk.libraryLoaded = true;
            LogUtil.i("PSR VulkanRTSdk", "VulkanRT isloadSuccess true: ");
          } catch (UnsatisfiedLinkError error) {
            VulkanRTSdk.libraryLoaded = false;
            LogUtil.e("PSR VulkanRTSdk", error.getMessage(), error);
          }
        }

        if (VulkanRTSdk.libraryLoaded) {
          // Needs hostActivity, so initRecordEnv must have run before.
          VulkanRTSdk.instance.SetAssetManager(hostActivity.getAssets());
        }
      }
      return;
    } else if (src == 2) {
      this.captureSource = 2;
      return;
    }

    this.captureSource = 0;
  }

  public int getCaptureSource() {
    return captureSource;
  }

  public boolean isCaptureTexture() {
    return (getCaptureSource() == 1);
  }

  public boolean isCaptureSurface() {
    return (getCaptureSource() == 2);
  }

  public boolean isCaptureSystem() {
    return (getCaptureSource() == 0);
  }

  public abstract void handleActivityResult(int reqCode, int resultCode, Intent data);

  /**
   * Also sets the static RecordService.listener, so the service holds the last listener given to
   * any recorder, and registers a RecordCallback with MMCodecSdk.
   */
  public void setRecordListener(OnRecordListener listener) {
    this.recordListener = listener;
    LogUtil.d("PSR RecordService", "setRecordListener");
    RecordService.listener = listener;
    MMCodecSdk.instance.SetCallback(RecordCallback.class, new RecordCallback() {});
  }

  public void setMinAvailableSpaceMB(int minSpaceMB) {
    // Negative values clamp to 0, which turns the check off.
    this.minAvailableSpaceMB = Math.max(0, minSpaceMB);
  }

  public boolean isFreeDiskSpaceEnough() {
    // With a 500 MB floor, 499 MB available returns false and 500 returns true.
    if (minAvailableSpaceMB <= 0 || ((int) DeviceUtils.getAvailableStorageMb()) >= minAvailableSpaceMB) {
      return true;
    }
    return false;
  }

  /**
   * Native, so it works only once a library providing it has been loaded; calling it before that
   * throws UnsatisfiedLinkError.
   */
  public native void VideoMergeNdk(int n, String s1, String s2, String s3, String s4);

}
