/*
 * Static helpers for an Android app: named preference files, permission and MIUI checks, screen
 * size, reflective lookup of resource ids and styleable arrays, a search for a Unity player view's
 * system UI flags, and copying images or videos into the shared gallery. The two save methods
 * first check the source file, storage state and free space (via getAvailableStorageBytes), then
 * branch on API level: below Q they copy into a public folder and insert a MediaStore row by file
 * path; from Q they insert a pending row and stream the bytes into it. Every outcome of a save is
 * reported through the scan-completed listener, with a null uri on failure. Both save methods
 * write the shared static albumName.
 */
package app.system.util;

import screenrec.sdk.core.module.util.FileUtils;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

/**
 * 设备信息获取工具类
 */
public class DeviceUtils {
	/***********************************公开方法**********************************/
	public static Context appContext = null;

	/**
	 * Folder name used by the most recent save call; each save overwrites it before building its
	 * destination path.
	 */
	public static String albumName;

	/**
	 * 获取应用里面用于公用的SharedPreferences文件
	 *
	 * @param context
	 *            上下文
	 * @param filename
	 *            文件名
	 * @return SharedPreferences对象
	 */
	public static SharedPreferences getGlobalPreferences(Context context, String filename) {
		// An empty name falls back to "preference"; a null name throws NullPointerException here.
		if (filename.length() == 0) {
			filename = "preference";
		}
		// replaceAll takes a regex, and "/" has no special meaning in one, so each slash becomes
		// "%2F" (for example "a/b" turns into "a%2Fb"), keeping the name a single file. The final
		// name is the package name plus "_global_" plus this value.
		filename = filename.replaceAll(File.separator, "%2F");

		return context.getSharedPreferences(context.getPackageName() + "_global_" + filename, Context.MODE_PRIVATE);
	}

	/**
	 * 获取全局缓存SharedPreferences
	 *
	 * @param context
	 * @return
	 */
	public static SharedPreferences getCachePreferences(Context context) {
		// Resolves to the file "<package>_global_cache".
		return getGlobalPreferences(context, "cache");
	}

	/**
	 * 判断是否拥有指定权限
	 *
	 * @return true表明已经拿到了该权限，否则返回false
	 */
	public static boolean hasPermission(Context context, String permission) {
		if (permission == null) {
			throw new IllegalArgumentException("permission is null");
		}
		// Checks against this process's own pid and uid, so the result covers the calling app
		// only.
		return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * 适用于17以上包括17 获取屏幕实际像素
	 * 
	 * @param context
	 * @return
	 */
	public static Point getScreenSize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			DisplayMetrics dm = new DisplayMetrics();
			// getRealMetrics reports the full display size, including areas taken by system bars.
			// The fallback below uses resource metrics instead.
			windowManager.getDefaultDisplay().getRealMetrics(dm);
			return new Point(dm.widthPixels, dm.heightPixels);
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return new Point(dm.widthPixels, dm.heightPixels);
		}
	}

	public static boolean isMiui() {
		BufferedReader reader = null;
		try {
			String line;
			// Runs getprop in a child process and reads only its first output line. Any non-empty
			// line counts as MIUI, and an IOException yields false.
			java.lang.Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"), 1024);
			line = reader.readLine();
			// The reader is closed here and again in finally; a second close of a BufferedReader
			// does nothing.
			reader.close();
			return !TextUtils.isEmpty(line);
		} catch (final IOException e) {
			LogUtil.e("PSR SyreNexUtil", "Unable to read sysprop ro.miui.ui.version.name", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					LogUtil.e("PSR SyreNexUtil", "Exception while closing InputStream", e);
				}
			}
		}
		return false;
	}

	/**
	 * Returns the negation of needFloat. Off MIUI, or on MIUI with a version code below 6 (a
	 * failed read leaves code at 0), it returns false. With code 6 or more it returns true unless
	 * the reflective checkOp reports MODE_ALLOWED; if the SDK is below KITKAT or reflection fails,
	 * it also returns true.
	 */
	public static boolean needsFloatWindowPermission(final Context context) {
		boolean needFloat = true;
		if (isMiui()) {
			needFloat = false;
			int code = 0;
			BufferedReader reader = null;
			try {
				String line;
				java.lang.Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.code");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"), 1024);
				line = reader.readLine();
				reader.close();
				// Null or non-numeric output makes Integer.valueOf throw NumberFormatException,
				// which leaves code at 0.
				code = Integer.valueOf(line);
			} catch (final IOException | NumberFormatException e) {
				LogUtil.e("PSR SyreNexUtil", "Unable to read sysprop ro.miui.ui.version.code", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						LogUtil.e("PSR SyreNexUtil", "Exception while closing InputStream", e);
					}
				}
			}
			if (code >= 6) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					//应用操作权限管理
					final Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
					Class clazz = appOpsManager.getClass();
					try {
						// checkOp(int, int, String) is reached by reflection instead of a direct
						// call, and is invoked with op code 24.
						Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
						// Outside a binder call, Binder.getCallingUid() returns this process's own
						// uid.
						Object result = method.invoke(appOpsManager, 24, Binder.getCallingUid(), context.getApplicationContext().getPackageName());
						if ((Integer) result == AppOpsManager.MODE_ALLOWED) {
							needFloat = true;
						}
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				LogUtil.i("PSR SyreNexUtil","小米手机是否有OP_SYSTEM_ALERT_WINDOW悬浮窗权限" + needFloat);
			} else {
				needFloat = true;
			}
		}

		return !needFloat;
	}
	/**
	 * 获取资源中指定名称和类型的ID
	 *
	 * @param context
	 * @param drawableName
	 * @return 找到的ID，找不到则返回0
	 */
	public static int getDrawableId(Context context, String drawableName) {
		// A null context gives 0, the same value getIdentifier returns when no resource matches.
		if (context == null) {
			return 0;
		}
		return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
	}

	public static int getIdResId(Context context, String resName) {
		if (context == null) {
			return 0;
		}
		return context.getResources().getIdentifier(resName, "id", context.getPackageName());
	}

	/**
	 * 获取指定类型和名称的R类资源Id，获取不了则返回0
	 *
	 * @param context
	 * @param type
	 *            结构类型
	 * @param name
	 *            结构名称
	 * @return
	 */
	public static int getResourceIdByName(Context context, String type, String name) {
		String packageName = context.getPackageName() + ".R";
		// Builds the styleable index field name, for example type "MyView" and name "textColor"
		// give "MyView_textColor". The first field with exactly that name supplies the int; any
		// failure is printed and 0 is returned.
		String fullName = type + "_" + name;
		int resId = 0;
		try {
			Class styleable = getStyleableClass(context);
			if (styleable == null) {
				return 0;
			}
			Field[] fields = styleable.getFields();
			for (Field field : fields) {
				if (field.getName().equals(fullName)) {
					resId = (Integer) field.get(null);
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return resId;
	}

	/**
	 * 获取styleable类
	 *
	 * @param context
	 * @return
	 */
	public static Class getStyleableClass(Context context) {
		Class styleable = null;
		try {
			// Tries the app's own R$styleable first, then a fixed library package; returns null if
			// neither class loads.
			styleable = Class.forName(context.getPackageName() + ".R$styleable");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (null != styleable) {
			return styleable;
		}
		try {
			styleable = Class.forName("com.rallaria.pandora.srp.R$styleable");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return styleable;
	}

	/**
	 * 获取指定名称的Styleable属性数组
	 *
	 * @param context
	 * @param name
	 * @return
	 */
	public static int[] getStyleableArray(Context context, String name) {
		// Returns the int[] held by the field with exactly this name, or null when the class or
		// the field is missing. A field that is not an int[] throws ClassCastException, which the
		// Throwable catch turns into null.
		int[] result = null;
		try {
			Class styleable = getStyleableClass(context);
			if (styleable == null) {
				return null;
			}
			Field[] fields = styleable.getFields();
			for (Field field : fields) {
				if (field.getName().equals(name)) {
					result = (int[]) field.get(null);
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取Unity的systemUiVisibility
	 *
	 * @param currView
	 *            当前View
	 * @param defVisibility
	 *            默认Visibility
	 */
	public static int findUnitySystemUiVisibility(View currView, int defVisibility) {
		// Walks the view tree depth-first. A child that is a UnityPlayer ends the search with its
		// flags, even when they are 0. A child's subtree result is accepted only when it is
		// neither 0 nor defVisibility; otherwise the next sibling is tried.
		if (currView == null) {
			return defVisibility;
		}
		if (currView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) currView;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				currView = viewGroup.getChildAt(i);
				try {
					// The class is loaded by name on each child, so an app without Unity hits
					// ClassNotFoundException on the first child and gets defVisibility straight
					// away.
					Class unityClazz = Class.forName("com.unity3d.player.UnityPlayer");
					if (unityClazz.isInstance(currView)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// From API 16, window-level flags win when they are non-zero and
							// differ from the default; otherwise the view's own flags are used.
							int windowVisibility = currView.getWindowSystemUiVisibility();
							if (windowVisibility != 0 && windowVisibility != defVisibility) {
								return windowVisibility;
							}
						}
						return currView.getSystemUiVisibility();
					}
				} catch (Exception e) {
					LogUtil.i("PSR SyreNexUtil", "getUnityPlayerSystemUiVisibility Exception:" + e.getMessage());
					return defVisibility;
				}
				int childVisibility = findUnitySystemUiVisibility(currView, defVisibility);
				if (childVisibility != 0 && childVisibility != defVisibility) {
					return childVisibility;
				}
			}
		}
		return defVisibility;
	}

	/**
	 * @return the appContext
	 */
	public static Context getAppContext() {
		// Returns the static field as it stands; it stays null until some caller assigns
		// appContext.
		return appContext;
	}

	// 获取图片真实路径
	public static String getDataPathFromUri(Context context, Uri uri, String selection, String[] selectionArgs) {

		String path = null;

		// Only the DATA column is requested. The value comes from the first row, and the method
		// returns null when the cursor is null or empty.
		String[] projection = new String[] { MediaStore.Images.Media.DATA };

		Cursor cursor = null;

		try {

			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst()) {

				// Throws IllegalArgumentException if the provider's result lacks the DATA column;
				// the finally block still closes the cursor.
				int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				path = cursor.getString(index);

			}

		} finally {

			if (cursor != null) {

				cursor.close();
			}
		}

		return path;
	}

	/**
	 * The listener must be non-null: every exit calls it once, and its path argument is either src
	 * or an error string such as "file src error".
	 */
	public static void saveImageToGallery(Context context,String src, String folderName, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
		if (null == src || src.length() == 0) {
			onScanCompletedListener.onScanCompleted("file src error", null);
			return;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			// 原文件不存在
			onScanCompletedListener.onScanCompleted(src, null);
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 无存储设备
			onScanCompletedListener.onScanCompleted(src, null);
			return;
		}

		// Rejected when the source is larger than the free space on external storage; a failed
		// stat (-1) rejects nothing.
		long availableBytes = DeviceUtils.getAvailableStorageBytes();
		if (availableBytes >= 0 && srcFile.length() > availableBytes) {
			onScanCompletedListener.onScanCompleted("disk full error", null);
			return;
		}
		// An empty folder name takes the "psr_default_album_name" string resource if it exists,
		// else "", which places the file directly in DCIM. A null folderName throws
		// NullPointerException.
		if (folderName.isEmpty()) {
			int resId = context.getResources().getIdentifier("psr_default_album_name", "string",
					context.getPackageName());
			if (resId > 0) {
				folderName = context.getResources().getString(resId);
			} else {
				folderName = "";
			}
		}
		albumName = folderName;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			File dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			File destDirFile = new File(dstDir, albumName);
			if (!destDirFile.exists()) {
				if (!destDirFile.mkdirs()) {
					LogUtil.e("PSR GalleryUtils", "can create dest dir while move");
				}
			}
			try {
				File destFile = new File(destDirFile, srcFile.getName());
				FileUtils.copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath(), true);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, destFile.getName());
				values.put(MediaStore.Images.ImageColumns.TITLE, destFile.getName());
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/*");
				values.put(MediaStore.Images.ImageColumns.DATA, destFile.getAbsolutePath());
				Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, null);
				onScanCompletedListener.onScanCompleted(src,uri);
			} catch (IOException e) {
				onScanCompletedListener.onScanCompleted("copy file error : " + e.getMessage(), null);
			}
			return;
		}

		// 获取需要保存的目的文件名
		String destinationFileName = srcFile.getName().toLowerCase();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, srcFile.getName());
		values.put(MediaStore.Images.ImageColumns.TITLE, srcFile.getName());
		String extension = MimeTypeMap.getFileExtensionFromUrl(destinationFileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (null == mimeType) {
			// 无法获取文件类型则按图片处理
			mimeType = "image/*";
		}
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
		// Both Images.Media and Video.Media take RELATIVE_PATH from the shared MediaColumns, so
		// this places the row under "DCIM/<album>".
		values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + albumName);
		// A pending row is hidden from other apps until IS_PENDING is reset to 0 after the copy.
		values.put(MediaStore.Images.Media.IS_PENDING, 1);
		ContentResolver resolver = context.getContentResolver();
		Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri uri = resolver.insert(collection, values);
		// 图片复制过程
		BufferedInputStream bis = null;
		OutputStream os = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(srcFile));
			if (uri != null) {
				os = resolver.openOutputStream(uri);
			}
			if (os != null) {
				int bytesRead = 0;
				byte[] buffer = new byte[4096];
				// Streams the file in 4096-byte chunks until read returns -1.
				while ((bytesRead = bis.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
				os.flush();
				os.close();
			}
			bis.close();
			values.clear();
			values.put(MediaStore.Images.Media.IS_PENDING, 0);
			// If copying throws, this update is skipped: the entry is deleted and the callback
			// gets a null uri.
			resolver.update(uri, values, null, null);
		} catch (Exception e) {
			// Any failure deletes the pending row so no empty gallery entry remains.
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			uri = null;
		} finally {
			// Closes the streams a second time; errors from these closes are ignored.
			try {
				if (bis != null) {
					bis.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception exception) {
			}
		}
		// The callback gets the inserted uri once the copy is done, and null if the insert or the
		// copy failed.
		onScanCompletedListener.onScanCompleted(src, uri);
	}
	public static void saveVideoToGallery(Context context,String src, String folderName, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
		if (null == src || src.length() == 0) {
			onScanCompletedListener.onScanCompleted("file src error", null);
			return;
		}
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			// 原文件不存在
			onScanCompletedListener.onScanCompleted(src, null);
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// 无存储设备
			onScanCompletedListener.onScanCompleted(src, null);
			return;
		}

		long availableBytes = DeviceUtils.getAvailableStorageBytes();
		if (availableBytes >= 0 && srcFile.length() > availableBytes) {
			onScanCompletedListener.onScanCompleted("disk full error", null);
			return;
		}
		if (folderName.isEmpty()) {
			int resId = context.getResources().getIdentifier("psr_default_album_name", "string",
					context.getPackageName());
			if (resId > 0) {
				folderName = context.getResources().getString(resId);
			} else {
				folderName = "";
			}
		}
		albumName = folderName;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			File dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			File destDirFile = new File(dstDir, albumName);
			if (!destDirFile.exists()) {
				if (!destDirFile.mkdirs()) {
					LogUtil.e("PSR GalleryUtils", "can create dest dir while move");
				}
			}
			try {
				File destFile = new File(destDirFile, srcFile.getName());
				FileUtils.copyFile(srcFile.getAbsolutePath(), destFile.getAbsolutePath(), true);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, destFile.getName());
				values.put(MediaStore.Video.VideoColumns.TITLE, destFile.getName());
				values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/*");
				values.put(MediaStore.Video.VideoColumns.DATA, destFile.getAbsolutePath());
				Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
				MediaScannerConnection.scanFile(context, new String[]{destFile.getAbsolutePath()}, null, null);
				onScanCompletedListener.onScanCompleted(src,uri);
			} catch (IOException e) {
				onScanCompletedListener.onScanCompleted("copy file error : " + e.getMessage(), null);
			}
			return;
		}

		// 获取需要保存的目的文件名
		String destinationFileName = srcFile.getName().toLowerCase();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, srcFile.getName());
		values.put(MediaStore.Video.VideoColumns.TITLE, srcFile.getName());
		String extension = MimeTypeMap.getFileExtensionFromUrl(destinationFileName);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (null == mimeType) {
			// 无法获取文件类型则按mp4视频处理
			mimeType = "video/mp4";
		}
		// The Images constant names the same shared mime-type column as the Video one, so the type
		// lands on the video row.
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Video.VideoColumns.RELATIVE_PATH, "Movies/" + albumName);
		values.put(MediaStore.Video.VideoColumns.IS_PENDING, 1);
		ContentResolver resolver = context.getContentResolver();
		Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Uri uri = resolver.insert(collection, values);
		// 视频复制过程
		BufferedInputStream bis = null;
		OutputStream os = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(srcFile));
			if (uri != null) {
				os = resolver.openOutputStream(uri);
			}
			if (os != null) {
				int bytesRead;
				byte[] buffer = new byte[4096];
				while ((bytesRead = bis.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
				os.flush();
				os.close();
			}
			bis.close();
			values.clear();
			values.put(MediaStore.Video.VideoColumns.IS_PENDING, 0);
			// Reached only after a full copy; a throw anywhere before it deletes the row and nulls
			// uri.
			resolver.update(uri, values, null, null);
		} catch (Exception e) {
			if (uri != null) {
				resolver.delete(uri, null, null);
			}
			uri = null;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception exception) {
			}
		}
		onScanCompletedListener.onScanCompleted(src, uri);
	}
	public static long getAvailableStorageBytes() {
		long availableStroageBytes;
		try {
			StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Multiplies available blocks by block size after widening to long, so large volumes
			// do not overflow int: 3,000,000 blocks × 4096 give 12,288,000,000, which is past the
			// int range. Any exception yields -1.
			availableStroageBytes = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();

		} catch (Exception e) {
			e.printStackTrace();
			availableStroageBytes = -1;
		}
		return availableStroageBytes;
	}
	public static double getAvailableStorageMb() {
		// Divides by 1,048,576 and rounds half-up to two decimals, for example 5,767,168 bytes
		// gives 5.5. A failed stat (-1 bytes) rounds to 0.0.
		return new BigDecimal(DeviceUtils.getAvailableStorageBytes() / (double) (1024 * 1024))
				.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
