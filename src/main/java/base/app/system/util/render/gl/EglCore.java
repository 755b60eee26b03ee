/*
 * Sets up EGL for rendering on the calling thread. The constructor opens the default display, then
 * picks a config with 8 bits per channel and creates a context, trying GLES 3 before GLES 2 when
 * FLAG_TRY_GLES3 is set. createWindowSurface and createOffscreenSurface both build on that config,
 * and makeCurrent binds one of those surfaces with this context before any GL call. swapBuffers
 * and setPresentationTime act on a window surface. releaseSurface frees one surface, and release
 * frees the context, leaving display and context at the EGL "no" values.
 */
package base.app.system.util.render.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL display, config and context on the calling thread, optionally sharing textures with
 * another context. FLAG_RECORDABLE asks for a config a video encoder's input surface accepts,
 * FLAG_TRY_GLES3 for a GLES 3 context (GLES 2 otherwise).
 */
public class EglCore {
    public static final int FLAG_RECORDABLE = 1;
    public static final int FLAG_TRY_GLES3 = 2;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    public EGLDisplay display;
    public EGLContext context;
    public EGLConfig config;
    public int glVersion;

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL version into version[0] and version[1]; on
        // failure the constructor throws before any context exists.
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL");
        }
        // With FLAG_TRY_GLES3 the loop tries gl = 3, then gl = 2 only if no context came of it;
        // without the flag only gl = 2 is tried. A null config skips straight to the next version.
        for (int gl = (flags & FLAG_TRY_GLES3) != 0 ? 3 : 2; gl >= 2 && context == null; gl--) {
            EGLConfig candidate = chooseConfig(flags, gl);
            if (candidate == null) {
                continue;
            }
            int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, gl, EGL14.EGL_NONE};
            EGLContext created = EGL14.eglCreateContext(display, candidate, sharedContext, attributes, 0);
            // eglGetError is read right after the call so a failed creation is not taken for
            // success. config and glVersion are set only together with context, so the three
            // always describe the same context.
            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && created != null && created != EGL14.EGL_NO_CONTEXT) {
                config = candidate;
                context = created;
                glVersion = gl;
            }
        }
        // Reached when both tries gave no config or no context; the display stays initialised.
        if (context == null) {
            throw new RuntimeException("unable to create an EGL context");
        }
    }

    private EGLConfig chooseConfig(int flags, int gl) {
        // EGL reads the list only up to the first EGL_NONE. Without FLAG_RECORDABLE the recordable
        // key becomes that terminator, and the 1 and the last EGL_NONE after it are ignored.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, gl >= 3 ? EGL_OPENGL_ES3_BIT : EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is asked for. If none matches, configs[0] stays null and the
        // constructor moves on as for a failed call.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)) {
            return null;
        }
        return configs[0];
    }

    public EGLSurface createWindowSurface(Surface surface) {
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
        return checkSurface(eglSurface, "window");
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        return checkSurface(EGL14.eglCreatePbufferSurface(display, config, attributes, 0), "offscreen");
    }

    private static EGLSurface checkSurface(EGLSurface eglSurface, String kind) {
        // eglGetError is checked as well as the handle; every failure throws, so callers get
        // either a surface or an exception.
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("unable to create the " + kind + " surface");
        }
        return eglSurface;
    }

    public void makeCurrent(EGLSurface eglSurface) {
        // Draws and reads both go to the same surface, and GL calls on this thread use this
        // context until another makeCurrent or release.
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // Tags the frame that the next swapBuffers on this surface sends, so call it before
        // swapBuffers.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    /**
     * Destroys this context and unbinds the thread; the display stays up for the other users of
     * the default display, such as the game.
     */
    public void release() {
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
        // Reset even when the display was never valid, so a second release skips the EGL calls.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }
}
