/*
 * Draws each frame that arrives on a screen-capture thread's SurfaceTexture into its encoder
 * window surface, at most once per ScreenCapture.frameIntervalUs. The watermark goes on top, and
 * the frame's own timestamp becomes the presentation time.
 */
package media.encode;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final ScreenCapture.ScreenThread owner;
    public ScreenFrameListener(ScreenCapture.ScreenThread thread) {
        owner = thread;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        boolean ignore = false;
        if (owner.surfaceTexture == null) {
            LogUtil.w("PSR GetScreenData", "frameAvailableSoon, released already.");
            return;
        }
        long timeUs = System.nanoTime()/1000;
        // skip drawing frames that arrive faster than the configured frame interval
        if( (owner.lastFrameTime != 0) && ( ScreenCapture.frameIntervalUs > (timeUs - owner.lastFrameTime)) ){
            ignore = true;
        } else{
            owner.lastFrameTime = timeUs;
        }
        // The image is latched on every call, skipped or not, so the queued buffer is consumed and
        // the producer can keep delivering.
        owner.surfaceTexture.updateTexImage();
        if(!ignore) {
            try {
                owner.surfaceTexture.getTransformMatrix(owner.texMatrix);
                owner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, owner.width, owner.height);
                owner.drawer.draw(owner.textureId, owner.texMatrix);
                owner.watermark.draw();
                owner.windowSurface.setPresentationTime(owner.surfaceTexture.getTimestamp());
                owner.windowSurface.swapBuffers();
            } catch (Exception e) {
                // Any failure in the draw loses only this frame.
                LogUtil.e("PSR GetScreenData", "frameAvailableSoon exception");
            }
        }
    }
}
