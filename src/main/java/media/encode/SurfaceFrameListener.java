/*
 * Same frame path as for screen capture, but for a SurfaceDataSource thread. Every frame is
 * latched, and it is drawn with the watermark into the window surface only when
 * SurfaceDataSource.frameInterval has passed since the last drawn frame.
 */
package media.encode;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class SurfaceFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final SurfaceDataSource.SurfaceDataThread owner;
    public SurfaceFrameListener(SurfaceDataSource.SurfaceDataThread thread) {
        owner = thread;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        boolean ignore = false;
        if (owner.surfaceTexture == null) {
            LogUtil.w("PSR GetSurfaceData", "frameAvailableSoon, released already.");
            return;
        }
        long timeUs = System.nanoTime()/1000;
        // skip drawing frames that arrive faster than the configured frame interval
        if( (0 != owner.timestamp ) && ( SurfaceDataSource.frameInterval > (timeUs - owner.timestamp)) ) {
            ignore = true;
        } else{
            owner.timestamp = timeUs;
        }
        // Runs for skipped frames too, so their buffers are consumed.
        owner.surfaceTexture.updateTexImage();
        if(!ignore) {
            try {
                owner.surfaceTexture.getTransformMatrix(owner.matrix);
                owner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, owner.width, owner.height);
                owner.drawer.draw(owner.textureId, owner.matrix);
                owner.watermark.draw();
                // Encoder timing follows the producer's frame timestamp, not the moment of
                // drawing.
                owner.windowSurface.setPresentationTime(owner.surfaceTexture.getTimestamp());
                owner.windowSurface.swapBuffers();
            } catch (Exception e) {
                LogUtil.e("PSR GetSurfaceData", "frameAvailableSoon exception");
            }
        }
    }
}
