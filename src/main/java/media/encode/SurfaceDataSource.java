/*
 * Sets up OpenGL input for recording on its own looper thread: a SurfaceTexture with an input
 * Surface over an EGL offscreen surface, plus a WindowSurface wrapping targetSurface and a
 * watermark texture. The caller starts thread, waits until ready is true (getHandler throws before
 * that), then posts message 2 to build everything. handleInit reports onOffscreenFail,
 * onCreateWindowSurfaceFail or onStartSuccess and then notifies syncLock. Message 3 releases every
 * GL object and message 4 quits the looper, which ends run. frameInterval is static and recomputed
 * by every constructor.
 */
package media.encode;

import recorder.core.sdk.service.RecordService.RecordServiceCallback;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import recorder.engine.media.video.settings.ParamCache;
import base.app.system.util.render.gl.EglCore;
import base.app.system.util.render.gl.OffscreenSurface;
import base.app.system.util.render.gl.TextureDrawer;
import base.app.system.util.render.gl.TextureSpec;
import base.app.system.util.render.gl.WindowSurface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class SurfaceDataSource {
    /**
     * Static, so one lock is shared by every SurfaceDataSource, and each handleInit wakes only a
     * single waiter on it.
     */
    public static final Object syncLock = new Object();
    /**
     * Holds 30 until a SurfaceDataSource is constructed.
     */
    public static int frameInterval = 30;
    public final SurfaceDataThread thread;

    public static class SurfaceDataThread extends Thread {
        public final MediaEncoder.CaptureListener listener;
        public EglCore eglCore;
        public TextureDrawer drawer;
        public int textureId;
        public SurfaceTexture surfaceTexture;
        public Surface surface;
        public final Surface targetSurface;
        public WindowSurface windowSurface;
        public OffscreenSurface offscreenSurface;
        public WaterMarkTexture watermark;
        public SurfaceDataHandler handler;
        public final Object lock = new Object();
        /**
         * Set under lock by run once the handler exists and cleared after the looper quits;
         * volatile so reads outside lock also see it.
         */
        public volatile boolean ready = false;
        public final float[] matrix = new float[16];
        public long timestamp = 0;
        public final int width;
        public final int height;

        public static class SurfaceDataHandler extends Handler {
            /**
             * Weak, so a queued message does not keep the thread object alive; messages arriving
             * after it is collected are logged and dropped.
             */
            public final WeakReference<SurfaceDataThread> threadRef;

            public SurfaceDataHandler(SurfaceDataThread thread) {
                threadRef = new WeakReference<>(thread);
            }

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                SurfaceDataThread surfaceDataThread = threadRef.get();
                if (surfaceDataThread == null) {
                    LogUtil.w("PSR GetSurfaceData", "handleMessage:z weak ref is null");
                    return;
                }
                // 2 builds the pipeline, 3 tears it down and 4 quits the looper; any other value
                // throws on this thread.
                switch (what) {
                    case 2:
                        surfaceDataThread.handleInit(surfaceDataThread.width, surfaceDataThread.height);
                        break;
                    case 3:
                        // The watermark, surfaces and texture go first and eglCore last, since the
                        // window and offscreen surfaces were created on it; each field is nulled
                        // so a repeated message 3 is harmless.
                        LogUtil.d("PSR GetSurfaceData", "release");
                        if (surfaceDataThread.watermark != null) {
                            surfaceDataThread.watermark.release();
                            surfaceDataThread.watermark = null;
                        }
                        if (surfaceDataThread.windowSurface != null) {
                            surfaceDataThread.windowSurface.release();
                            surfaceDataThread.windowSurface = null;
                        }
                        if (surfaceDataThread.surface != null) {
                            surfaceDataThread.surface.release();
                            surfaceDataThread.surface = null;
                        }
                        if (surfaceDataThread.surfaceTexture != null) {
                            surfaceDataThread.surfaceTexture.release();
                            surfaceDataThread.surfaceTexture = null;
                        }
                        surfaceDataThread.textureId = -1;
                        if (surfaceDataThread.drawer != null) {
                            surfaceDataThread.drawer.release(true);
                            surfaceDataThread.drawer = null;
                        }
                        if (surfaceDataThread.offscreenSurface != null) {
                            surfaceDataThread.offscreenSurface.release();
                            surfaceDataThread.offscreenSurface = null;
                        }
                        if (surfaceDataThread.eglCore != null) {
                            surfaceDataThread.eglCore.release();
                            surfaceDataThread.eglCore = null;
                        }
                        break;
                    case 4:
                        LogUtil.d("PSR GetSurfaceData", "shutdown");
                        // Ends Looper.loop in run, which then clears ready and handler; quitting
                        // releases nothing, so GL objects are freed only through message 3.
                        Looper.myLooper().quit();
                        break;
                    default:
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

        private void handleInit(int width, int height) {
            try {
                try {
                    // If this or the offscreen surface fails, onOffscreenFail is reported and
                    // nothing else is built. An eglCore that was already created stays set until
                    // message 3.
                    this.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                    this.offscreenSurface = new OffscreenSurface(this.eglCore, width, height);
                } catch (Exception e2) {
                    this.listener.onOffscreenFail();
                    LogUtil.e("PSR GetSurfaceData", "new OffscreenSurface Exception" + e2.getMessage());
                    return;
                }
                // Making the offscreen surface current lets the texture and drawer below be
                // created in this EGL context on this thread.
                this.offscreenSurface.makeCurrent();
                // ParamCache entry 103206 picks the drawer: the value 12, also the default,
                // selects plain external-texture sampling, anything else the gamma-correcting
                // variant.
                if (ParamCache.getInt(103206, 12) == 12) {
                    this.drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_EXT));
                } else {
                    this.drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_EXT_GAMMA_CORRECTION));
                }
                this.textureId = this.drawer.createTexture();
                // Frames written to surface land in this texture at the recording size, and
                // SurfaceFrameListener is called for each new frame.
                this.surfaceTexture = new SurfaceTexture(this.textureId);
                this.surfaceTexture.setDefaultBufferSize(width, height);
                this.surfaceTexture.setOnFrameAvailableListener(new SurfaceFrameListener(this));
                this.surface = new Surface(this.surfaceTexture);
                try {
                    // A failure here reports onCreateWindowSurfaceFail. onStartSuccess is reached
                    // only when every object was created.
                    this.windowSurface = new WindowSurface(this.eglCore, this.targetSurface, false);
                    this.watermark = new WaterMarkTexture(width, height);
                } catch (Exception e1) {
                    this.listener.onCreateWindowSurfaceFail();
                    LogUtil.e("PSR GetSurfaceData", "new WindowSurface Exception" + e1.getMessage());
                    return;
                }
                this.listener.onStartSuccess();
            } finally {
                // wake whoever waits for the surfaces to be set up, on success and on failure
                synchronized (SurfaceDataSource.syncLock) {
                    try {
                        SurfaceDataSource.syncLock.notify();
                    } catch (Exception e) {
                        LogUtil.e("PSR GetSurfaceData", "syncLock error" + e.getMessage());
                    }
                }
            }
        }


        public SurfaceDataThread(int width, int height, Surface targetSurface, MediaEncoder.CaptureListener listener) {
            this.width = width;
            this.height = height;
            this.targetSurface = targetSurface;
            this.listener = listener;
        }

        public SurfaceDataHandler getHandler() {
            synchronized (this.lock) {
                // Callers must wait for ready first; reading it under lock sees run's update.
                if (!this.ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return this.handler;
        }

        @Override
        public void run() {
            // The handler is created after Looper.prepare, so it binds to this thread's looper and
            // every message runs where the EGL context is current.
            Looper.prepare();
            this.handler = new SurfaceDataHandler(this);
            LogUtil.d("PSR GetSurfaceData", "thread ready");
            synchronized (this.lock) {
                this.ready = true;
                this.lock.notify();
            }
            Looper.loop();
            // Clearing handler after quit makes getHandler throw again instead of returning a dead
            // handler.
            synchronized (this.lock) {
                this.ready = false;
                this.handler = null;
            }
        }
    }

    public SurfaceDataSource(int width, int height, Surface targetSurface, MediaEncoder.CaptureListener listener) {
        // The thread is only created here; the caller starts it.
        this.thread = new SurfaceDataThread(width, height, targetSurface, listener);
        // With the default of 30 this gives 1000000 / 30 = 33333 by integer division, overwriting
        // the value set by any earlier instance.
        frameInterval = 1000000 / ParamCache.getInt(100025, 30);
    }
}
