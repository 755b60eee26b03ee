/*
 * Wraps a pbuffer surface of the given size made from an EglCore, so that core's context can be
 * made current with no window.
 */
package base.app.system.util.render.gl;

import android.opengl.EGLSurface;

/**
 * An off-screen (pbuffer) surface that keeps a context current without a window.
 */
public class OffscreenSurface {
    public final EglCore eglCore;
    public EGLSurface eglSurface;

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.eglSurface = eglCore.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /**
     * The null check makes a second release harmless; the EglCore itself is left alone.
     */
    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
    }
}
