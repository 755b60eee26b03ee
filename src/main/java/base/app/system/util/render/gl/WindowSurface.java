package base.app.system.util.render.gl;

import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL surface over an Android Surface, such as a video encoder's input.
 */
public class WindowSurface {
    public final EglCore eglCore;
    public EGLSurface eglSurface;
    public Surface surface;
    public final boolean releaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        this.eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** The time stamp of the next frame in nanoseconds, which the encoder keeps. */
    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(eglSurface);
    }

    public void release() {
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
