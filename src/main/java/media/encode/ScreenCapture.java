/*
 * Runs a dedicated looper thread that owns an EGL context and draws frames arriving on a
 * SurfaceTexture onto an encoder input surface, with a watermark on top. The constructor builds
 * the thread and derives the frame interval. startAndWait starts the thread and blocks until its
 * handler exists. Callers then send MSG_START_RECORDING, MSG_RELEASE_RECORDING and MSG_QUIT, in
 * that order, through getHandler. Start publishes the static outputSurface for producers to write
 * into and notifies syncLock when it ends. ScreenFrameListener draws each arriving frame with the
 * GL objects that the handler stored on the thread.
 */
package media.encode;

import base.app.system.util.render.gl.EglCore;
import base.app.system.util.render.gl.OffscreenSurface;
import base.app.system.util.render.gl.TextureDrawer;
import base.app.system.util.render.gl.TextureSpec;
import base.app.system.util.render.gl.WindowSurface;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import recorder.engine.media.video.settings.ParamCache;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class ScreenCapture {
    /**
     * Wraps the thread's SurfaceTexture. MSG_START_RECORDING sets it, and MSG_RELEASE_RECORDING
     * releases and nulls it. Because it is static, a second capture replaces the first one's
     * value.
     */
    public static Surface outputSurface;
    /**
     * Minimum microseconds between drawn frames, read by ScreenFrameListener. It is static, so the
     * last constructed instance sets it for all of them, and it holds 30 until a constructor runs.
     */
    public static int frameIntervalUs = 30;
    public ScreenCapture.ScreenThread screenThread;
    /**
     * MSG_START_RECORDING notifies this once setup ends, whether it succeeded or failed. notify
     * wakes only one waiter.
     */
    public static final Object syncLock = new Object();


    public ScreenCapture(MediaProjection mediaProjection,
                         int width,
                         int height,
                         int density,
                         Surface inputSurface, RecordServiceCallback.CaptureListener captureListener) {
        screenThread = new ScreenThread(mediaProjection,width, height, density,inputSurface,captureListener);
        // One second in microseconds divided by the stored value (default 30). A value of 30 gives
        // 1000000 / 30 = 33333 µs, and 60 gives 16666. A stored 0 throws ArithmeticException here.
        frameIntervalUs = 1000000 / ParamCache.getInt(100025, 30);
    }
    /**
     * Returns only after run() has created the handler, so getHandler works right after it. It
     * must be called once, since Thread.start rejects a second call.
     */
    public void startAndWait() {
        if(null != screenThread) {
            screenThread.start();
            synchronized(screenThread.lock) {
                // Rechecks ready after every wake, because wait can also return spuriously.
                while(!screenThread.ready) {
                    try {
                        screenThread.lock.wait();
                    } catch (InterruptedException e) {
                        // keep waiting until the thread reports ready
                    }
                }
            }
        }
    }

    /**
     * Holds all GL and SurfaceTexture state for one capture. ScreenHandler writes these fields on
     * this thread, and ScreenFrameListener reads them.
     */
    public static class ScreenThread extends Thread {
        public final Object lock = new Object();
        public ScreenThread.ScreenHandler handler;
        /**
         * Volatile so the startAndWait loop sees the change. It becomes true once the handler
         * exists and false after the looper quits.
         */
        public volatile boolean ready = false;
        public int width;
        public int height;
        public EglCore eglCore;
        public OffscreenSurface offscreenSurface;
        public WindowSurface windowSurface;
        public TextureDrawer drawer;
        public WaterMarkTexture watermark;
        public final float[] texMatrix = new float[16];
        public SurfaceTexture surfaceTexture;
        public int textureId;
        /**
         * Microsecond time of the last drawn frame. While it is 0, the next frame is drawn without
         * a spacing check.
         */
        public long lastFrameTime = 0;
        public final RecordServiceCallback.CaptureListener callback;
        public Surface surface;

        /**
         * Stores only the sizes, the listener and the encoder input surface. GL objects are built
         * later on this thread, because an EGL context is current per thread.
         */
        public ScreenThread(MediaProjection mediaProjection,int encodeWidth, int encodeHeight, int density, Surface inputSurface, RecordServiceCallback.CaptureListener captureListener) {
            this.callback = captureListener;
            this.width = encodeWidth;
            this.height = encodeHeight;
            this.surface = inputSurface;
        }

        /**
         * Throws unless run() has reached the looper, so a handler is available only between
         * startAndWait and MSG_QUIT.
         */
        public ScreenThread.ScreenHandler getHandler() {
            synchronized(this.lock) {
                if(!this.ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return this.handler;
        }

        /**
         * Looper.prepare must precede the Handler, because a Handler binds to the current thread's
         * looper. ready is published after that, and loop() then blocks until MSG_QUIT. Clearing
         * ready and handler afterwards makes getHandler throw again.
         */
        public void run() {
            Looper.prepare();
            this.handler = new ScreenThread.ScreenHandler(this);
            LogUtil.d("PSR GetScreenData", "thread ready");
            synchronized(this.lock) {
                this.ready = true;
                this.lock.notify();
            }
            Looper.loop();
            synchronized(this.lock) {
                this.ready = false;
                this.handler = null;
            }
            LogUtil.d("PSR GetScreenData", "looper quit");
        }

        public static class ScreenHandler extends Handler {
            public static final int MSG_START_RECORDING = 2;
            public static final int MSG_RELEASE_RECORDING = 3;
            public static final int MSG_QUIT = 4;
            /**
             * Weak, so the handler does not keep the thread object reachable. If the thread has
             * been collected, every message is only logged.
             */
            public WeakReference<ScreenCapture.ScreenThread> threadRef;

            public ScreenHandler(ScreenCapture.ScreenThread thread) {
                this.threadRef = new WeakReference<>(thread);
            }

            public void handleMessage(Message msg) {
                int what = msg.what;
                ScreenCapture.ScreenThread thread = this.threadRef.get();
                if(thread == null) {
                    LogUtil.w("PSR GetScreenData", "handleMessage:z weak ref is null");
                } else {
                    switch(what) {
                        case MSG_START_RECORDING:
                            // Builds in order: an EGL context and an offscreen surface, so a
                            // context is current for creating the texture; an external texture and
                            // its SurfaceTexture at the encode size; then the encoder window
                            // surface and the watermark.
                            int width = thread.width;
                            int height = thread.height;
                            try {
                                try {
                                    thread.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                                    thread.offscreenSurface = new OffscreenSurface(thread.eglCore, width, height);
                                } catch (Exception e) {
                                   // Each failure reports through its own callback and returns.
                                   // Objects already built stay in the thread's fields for
                                   // MSG_RELEASE_RECORDING to free.
                                   thread.callback.onOffscreenFail();
                                   LogUtil.e("PSR GetScreenData", "new OffscreenSurface Exception" + e.getMessage());
                                   return;
                                }
                                thread.offscreenSurface.makeCurrent();
                                thread.drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_EXT));
                                thread.textureId = thread.drawer.createTexture();
                                thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                                thread.surfaceTexture.setDefaultBufferSize(width, height);
                                // From here, each frame queued into outputSurface reaches
                                // ScreenFrameListener.
                                thread.surfaceTexture.setOnFrameAvailableListener(new ScreenFrameListener(thread));
                                outputSurface = new Surface(thread.surfaceTexture);
                                try {
                                    thread.windowSurface = new WindowSurface(thread.eglCore, thread.surface, false);
                                    thread.watermark = new WaterMarkTexture(width, height);
                                } catch (Exception e) {
                                   thread.callback.onCreateWindowSurfaceFail();
                                   LogUtil.e("PSR GetScreenData", "new WindowSurface Exception" + e.getMessage());
                                   return;
                                }
                                // Reached only when every step succeeded, since each failure path
                                // returns earlier.
                                thread.callback.onStartSuccess();
                            } finally {
                                // The finally block also runs on the failure returns, so a waiter
                                // already blocked on syncLock is woken after a failed start as
                                // well.
                                synchronized(syncLock){
                                    try {
                                        syncLock.notify();
                                    } catch (Exception e) {
                                        LogUtil.e("PSR GetScreenData", "syncLock error" + e.getMessage());
                                    }
                                }
                            }
                            break;
                        case MSG_RELEASE_RECORDING:
                            LogUtil.d("PSR GetScreenData", "release");
                            // Frees in reverse order of creation, with the EGL context last
                            // because the surfaces were made from it. Each step is null-guarded
                            // and nulls its field, so a release after a partial start, or a second
                            // release, frees only what exists. Nulling surfaceTexture also makes
                            // later frame callbacks return early.
                            if (null != thread.watermark) {
                                thread.watermark.release();
                                thread.watermark = null;
                            }
                            if(null != thread.windowSurface) {
                                thread.windowSurface.release();
                                thread.windowSurface = null;
                            }
                            if (null != outputSurface) {
                                outputSurface.release();
                                outputSurface = null;
                            }
                            if(null != thread.surfaceTexture) {
                                thread.surfaceTexture.release();
                                thread.surfaceTexture = null;
                            }
                            thread.textureId = -1;
                            if(null != thread.drawer) {
                                thread.drawer.release(true);
                                thread.drawer = null;
                            }
                            if(null != thread.offscreenSurface) {
                                thread.offscreenSurface.release();
                                thread.offscreenSurface = null;
                            }
                            if(null != thread.eglCore) {
                                thread.eglCore.release();
                                thread.eglCore = null;
                            }
                            break;
                        case MSG_QUIT:
                            LogUtil.d("PSR GetScreenData", "shutdown");
                            // Ends Looper.loop() in run(), which then clears ready and handler.
                            // Nothing is freed here, so MSG_RELEASE_RECORDING should come first.
                            Looper.myLooper().quit();
                            break;
                        default:
                            // Any other value throws on this thread, including 1.
                            throw new RuntimeException("unknown message " + what);
                    }

                }
            }
        }
    }
}
