/*
 * Grabs one frame of the current activity's first SurfaceView and passes it, JPEG-compressed, to
 * native code. captureNextFrame moves to the UI thread and registers a Choreographer frame
 * callback. At the next frame the view tree is searched, and captureSurfaceView queues work on a
 * shared single-thread executor. That task allocates a scaled bitmap and starts a PixelCopy whose
 * result arrives on the main looper; on success a second executor task compresses the bitmap and
 * hands off the bytes. Each stage catches and logs its own exceptions, so a failed capture leaves
 * only log lines and the caller gets nothing back.
 */
package com.tencent.gcloud.gpm.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenCapture {
    /**
     * Carries the JPEG quality and the divisor applied to the view's width and height from the
     * request through to the async capture and compression steps.
     */
    static class ScreenCaptureBean
    {
        private int mQuality = 0;
        private int mScaling = 1;

        public ScreenCaptureBean(int quality, int scaling)
        {
            mQuality = quality;
            mScaling = scaling;
        }
    }

    /**
     * A single worker thread runs bitmap allocation and compression in submission order, keeping
     * that work off the UI thread.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Returns at once and the capture happens later; it does nothing at all when there is no
     * current activity.
     */
    public static void captureNextFrame(int quality, int scaling)
    {
        ScreenCaptureBean bean =  new ScreenCaptureBean(quality, scaling);

        Activity currentActivity = ActivityHelper.getCurrentActivity();
        if (currentActivity == null)
        {
            return;
        }
        try {
            // Choreographer.getInstance() is bound to the calling thread's looper, so the callback
            // is registered from the UI thread and fires on its next frame.
            currentActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                            @Override
                            public void doFrame(long frameTimeNanos) {
                                GPMLogger.d("doFrame");
                                try {
                                    Choreographer.getInstance().removeFrameCallback(this);
                                    // Any exception thrown here is caught and logged below,
                                    // including the ArithmeticException that a scaling of 0
                                    // causes.
                                    captureSurfaceView(findSurfaceView(currentActivity), bean);
                                } catch (Exception e2) {
                                    GPMLogger.e("doFrame " + e2.getMessage());
                                }
                                GPMLogger.d("doFrame Fin");
                            }
                        });
                    } catch (Exception e1) {
                        GPMLogger.e(e1.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            GPMLogger.e("captureNextFrame-runOnUiThread: " + e.getMessage());
        }
    }

    private static void captureSurfaceView(SurfaceView surfaceView, ScreenCaptureBean bean) {
        if (surfaceView == null)
        {
            return;
        }
        // Integer division: a 1080x2400 view with scaling 2 gives a 540x1200 bitmap, and PixelCopy
        // scales the surface content to fit it.
        final int width = surfaceView.getWidth() / bean.mScaling;
        final int height = surfaceView.getHeight() / bean.mScaling;

        GPMLogger.i("captureSurfaceView");
        // PixelCopy needs API 24 (N); on older releases the request ends here without logging a
        // failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return;
        }

        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If a width or height rounds down to 0, createBitmap throws, and the
                        // catch below logs it.
                        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        GPMLogger.i("captureSurfaceView in executorService");
                        // The copy runs asynchronously and this listener is called on the main
                        // thread through the Handler, so compression is posted back to the
                        // executor instead of being done here.
                        PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int copyResult) {
                                GPMLogger.d("onPixelCopyFinished");
                                // On any result other than SUCCESS the bitmap is dropped and
                                // nothing reaches native code.
                                if (copyResult == PixelCopy.SUCCESS) {
                                    try {
                                        executorService.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                GPMLogger.i("saveBitmapToFile");
                                                saveBitmapToFile(bitmap, bean.mQuality);
                                                GPMLogger.i("saveBitmapToFile Fin");
                                            }
                                        });
                                    } catch (Exception e2) {
                                        GPMLogger.e("run saveBitmapToFile " + e2.getMessage());
                                    }
                                } else {
                                    GPMLogger.e("PixelCopy failed with result: " + copyResult);
                                    return;
                                }

                                GPMLogger.d("onPixelCopyFinished Fin");
                            }
                        }, new Handler(Looper.getMainLooper()));
                    } catch (Exception e1) {
                        GPMLogger.e(e1.getMessage());
                    }
                    GPMLogger.i("PixelCopy.request Fin");
                }
            });
        } catch (Exception e) {
            GPMLogger.e("run PixelCopy " + e.getMessage());
        }
    }

    /**
     * Resolves the activity's decor view and searches it; a null activity, a missing window or any
     * exception gives null, which captureSurfaceView ignores.
     */
    private static SurfaceView findSurfaceView(Activity activity)
    {
        if (activity == null)
        {
            return null;
        }

        try {
            Window window = activity.getWindow();
            if (window == null)
            {
                return null;
            }
            return findSurfaceView(window.getDecorView());
        } catch (Exception e1) {
            GPMLogger.e(e1.getMessage());
            return null;
        }
    }

    /**
     * Compresses the bitmap into memory at the given quality, which Bitmap.compress takes as 0 to
     * 100, and passes the whole byte array to native code in one call.
     */
    private static void saveBitmapToFile(Bitmap bitmap, int quality) {
        if (bitmap == null)
        {
            GPMLogger.e("Bitmap is null");
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Hand the compressed JPEG bytes to the native side
            GPMNativeHelper.saveScreenCapturePng(out.toByteArray());
            out.close();
        } catch (Exception e) {
            // Failures in compress, in the native call or in close all end up here and are logged
            // with this one message.
            GPMLogger.e("Error closing ByteArrayOutputStream");
        }
    }

    /**
     * Depth-first, pre-order search that returns the first SurfaceView met in child order, so with
     * several surfaces the first one in tree order wins; returns null when there are none.
     */
    private static SurfaceView findSurfaceView(View view)
    {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);

                SurfaceView surfaceView = findSurfaceView(childView);

                if (surfaceView != null) {
                    return  surfaceView;
                }
            }
        }
        return null;
    }
}
