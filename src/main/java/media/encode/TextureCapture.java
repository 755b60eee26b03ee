/*
 * Feeds an encoder surface from values pushed onto the static frameQueue. Drawing goes through GL
 * with a context shared from ParamCache, or through VulkanRTSdk when ParamCache key 103202 equals
 * 11. The constructor stores the callback and builds the RenderThread, and on the Vulkan path it
 * hands the surface and image to the SDK; starting the thread is left to the caller. RenderThread
 * acts on queue values in arrival order: -1 builds the renderer, other non-zero values are drawn
 * as texture ids, -2 tears down and -3 ends the thread. Results go to the static callback.
 */
package media.encode;

import base.app.system.util.render.gl.EglCore;
import base.app.system.util.render.gl.OffscreenSurface;
import base.app.system.util.render.gl.TextureDrawer;
import base.app.system.util.render.gl.TextureSpec;
import base.app.system.util.render.gl.WindowSurface;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import recorder.engine.media.video.settings.ParamCache;

import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class TextureCapture extends VideoSource {
    public RenderThread renderThread;
    /**
     * Static, so initRender reports to whichever listener the latest constructor stored.
     */
    public static RecordServiceCallback.CaptureListener callback;

    /**
     * Static and shared by every instance. Producers put command codes and texture ids here, and
     * RenderThread takes them in FIFO order.
     */
    public static final LinkedBlockingQueue<Long> frameQueue = new LinkedBlockingQueue<Long>();

    public long textureId = 0;

    public TextureCapture(int encodeWidth, int encodeHeight, Surface surface, RecordServiceCallback.CaptureListener callback) {
        TextureCapture.callback = callback;
        renderThread = new RenderThread(encodeWidth, encodeHeight, surface);
        textureId = ParamCache.getLong(102202, 0L);
        LogUtil.e("PSR GetRenderTextureData", "===========mTextureId:" + textureId);
        // Drops values left from an earlier instance, so a new thread does not start on a stale -3
        // or texture id.
        frameQueue.clear();

        if (ParamCache.getInt(103202, 10) == 11) {
            int width = ParamCache.getInt(103204, 0);
            int height = ParamCache.getInt(103205, 0);
            // All three must be non-zero. Otherwise the SDK receives neither the surface nor the
            // image and the constructor ends, with renderThread already built.
            if (textureId == 0 || width == 0 || height == 0) {
                LogUtil.e("PSR GetRenderTextureData", "TextureId:" + textureId
                        + " texWidth:" + width + " texHeight:" + height + " not satisfy");
                return;
            }
            VulkanRTSdk.instance.SetCodecSurface(surface);
            VulkanRTSdk.instance.SetRTVkImage(textureId, width, height);
        }
    }

    /**
     * 处理纹理的渲染与显示
     */
    public static class RenderThread extends Thread {
        /**
         * Set to identity and not written again in this class, so textures are drawn
         * untransformed. Orientation comes only from the TextureSpec variant chosen in initRender.
         */
        public final float[] texMatrix = new float[16];
        public OffscreenSurface offscreenSurface;
        public TextureDrawer drawer;
        public int width;
        public int height;
        public EglCore eglCore;
        public WindowSurface windowSurface;
        public Surface surface;
        /**
         * Same test as the constructor, read once so that init, render and release agree for this
         * thread's life.
         */
        public boolean isVulkanRenderer;

        public RenderThread(int width, int height, Surface surface) {
            this.width = width;
            this.height = height;
            this.surface = surface;
            Matrix.setIdentityM(texMatrix, 0);
            isVulkanRenderer = ParamCache.getInt(103202, 10) == 11;
        }

        /**
         * runs on a -1 command. The GL path builds only while eglCore is null, so a second -1
         * without a -2 between does nothing; the Vulkan path calls Init again each time.
         */
        public void initRender() {
            if (isVulkanRenderer) {
                try {
                    if (!VulkanRTSdk.instance.Init()) {
                        callback.onCreateVulkanDisplayFail();
                        return;
                    }
                } catch (Exception e) {
                    callback.onCreateWindowSurfaceFail();
                    return;
                }
                callback.onStartSuccess();
                return;
            }
            if (eglCore == null) {
                try {
                    // Shares the context stored under 102201, so texture ids created in that
                    // context can be drawn here. A stored value of another type throws
                    // ClassCastException, which the catch reports as onOffscreenFail.
                    eglCore = new EglCore((EGLContext) ParamCache.values.get(102201), EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
                    offscreenSurface = new OffscreenSurface(eglCore, width, height);
                } catch (Exception e) {
                    callback.onOffscreenFail();
                    LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                    return;
                }
                try {
                    offscreenSurface.makeCurrent();
                    // Four drawer variants. Type 12, the default, gives a plain 2D target, and any
                    // other value gives a gamma-corrected one; each has a Y-flipped form when key
                    // 103207 is true. For example, type 13 with flip gives
                    // TEXTURE_2D_GAMMA_CORRECTION_YFLIP.
                    int textureType = ParamCache.getInt(103206, 12);
                    boolean isYflip = ParamCache.getBoolean(103207, false);
                    if (textureType == 12) {
                        if (isYflip)
                            drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_2D_YFLIP));
                        else
                            drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_2D));
                    } else {
                        if (isYflip)
                            drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_2D_GAMMA_CORRECTION_YFLIP));
                        else
                            drawer = new TextureDrawer(new TextureSpec(TextureSpec.TextureTarget.TEXTURE_2D_GAMMA_CORRECTION));
                    }
                    // Made on the same context, so the drawer built while the offscreen surface
                    // was current can draw into it.
                    windowSurface = new WindowSurface(eglCore, surface, false);
                } catch (Exception e) {
                    callback.onCreateWindowSurfaceFail();
                    return;
                }
                callback.onStartSuccess();
            }
        }

        /**
         * Runs on -2. GL objects are freed and nulled with the EGL context last, so a later -1
         * rebuilds from scratch and a repeated -2 does nothing.
         */
        public void releaseRender() {
            if (isVulkanRenderer)
                VulkanRTSdk.instance.CleanUp();
            else {
                if (windowSurface != null) {
                    windowSurface.release();
                    windowSurface = null;
                }
                if (offscreenSurface != null) {
                    offscreenSurface.release();
                    offscreenSurface = null;
                }
                if (drawer != null) {
                    drawer.release(true);
                    drawer = null;
                }
                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
            }
        }

        @Override
        public void run() {
            try {
                // -1 initializes, -2 releases, -3 ends the loop; other non-zero values are texture ids to draw
                while (true) {
                    // take() blocks until a value arrives. An interrupt leaves the loop through
                    // the catch.
                    long texId = frameQueue.take();
                    if (texId == -1) {
                        initRender();
                        continue;
                    } else if (texId == -2) {
                        releaseRender();
                        continue;
                    } else if (texId == -3) {
                        // Ends the thread without releasing anything, so -2 should be queued
                        // before -3.
                        break;
                    } else if (texId != 0) {
                        // 0 is skipped. Any other value, even one below -3, is drawn as a texture
                        // id.
                        renderFrame(texId);
                    }
                }
            } catch (InterruptedException e) {
                LogUtil.d("PSR GetRenderTextureData", "Error:" + e.getMessage());
            }
        }

        public void renderFrame(long textureId) {
            // The SDK renders the image registered in the constructor, so the queued id plays no
            // part.
            if (isVulkanRenderer) {
                VulkanRTSdk.instance.Render();
                return;
            }
            try {
                // Before a successful -1, or after -2, windowSurface is null and ids are dropped
                // without a log.
                if (windowSurface != null) {
                    windowSurface.makeCurrent();
                    GLES20.glViewport(0, 0, width, height);
                    // The long id is narrowed to an int GL texture name.
                    drawer.draw((int) textureId, texMatrix);
                    // The presentation time is the moment of drawing, not a timestamp from the
                    // texture's producer.
                    windowSurface.setPresentationTime(System.nanoTime());
                    windowSurface.swapBuffers();
                }
            } catch (Exception e) {
                LogUtil.e("PSR GetRenderTextureData", e.getMessage());
            }
        }
    }

}
