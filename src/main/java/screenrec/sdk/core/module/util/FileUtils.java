package screenrec.sdk.core.module.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.core.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Paths and files of the recorder. Videos go to GameJoyRecorder/ under the app's external files,
 * those still being recorded or edited to GameJoyRecorder/TMP/.
 */
public class FileUtils {

  public static File recorderDir() {
    Context context = AppContext.getContext();
    File dir = context.getExternalFilesDir("GameJoyRecorder");
    return dir != null ? dir : new File(context.getFilesDir(), "GameJoyRecorder");
  }

  /**
   * A new file name such as GameJoyRecorder/TMP/video_2_20261216_101500_123.mp4 for type 2; its
   * folder is created.
   */
  public static String createVideoPath(int type, boolean tmp) {
    File dir = tmp ? new File(recorderDir(), "TMP") : recorderDir();
    dir.mkdirs();
    String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    return new File(dir, "video_" + type + "_" + stamp + ".mp4").getAbsolutePath();
  }

  public static String createThumbnailPath(int width, int height) {
    File dir = new File(recorderDir(), "thumbnail");
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return null;
    }
    return new File(dir, "thumb_" + width + "x" + height + "_" + System.nanoTime() + ".png").getAbsolutePath();
  }

  public static String getFileName(String path) {
    return new File(path).getName();
  }

  public static void copyFile(String src, String dst, boolean overwrite) throws IOException {
    File target = new File(dst);
    if (target.exists() && !overwrite) {
      throw new IOException(dst + " exists");
    }
    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
    }
  }

  /** null when the file is missing or not a picture. */
  public static Bitmap decodeFile(String path) {
    return new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
  }

  /** null when the asset is missing or not a picture. */
  public static Bitmap decodeAsset(Context context, String name) {
    try (InputStream in = context.getAssets().open(name)) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      return null;
    }
  }
}
