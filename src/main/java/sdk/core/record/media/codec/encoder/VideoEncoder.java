/*
 * Starts the codec, then sends the capture thread the start message and queues the virtual
 * display's creation behind it. Stop queues the display's release, then the release and quit
 * messages. All of these go through one handler, so they run in the order sent.
 */
package sdk.core.record.media.codec.encoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

import media.encode.MediaVideoEncoderBase;
import media.encode.RecordMuxer;
import media.encode.ScreenCapture;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * Encodes the screen: the MediaProjection's virtual display renders into ScreenCapture's surface,
 * and ScreenCapture draws each frame, with the watermark, into the codec's input surface.
 */
public class VideoEncoder extends MediaVideoEncoderBase {
    public final MediaProjection projection;
    public final int densityDpi;
    public ScreenCapture capture;
    public VirtualDisplay virtualDisplay;

    public VideoEncoder(RecordMuxer muxer, CaptureListener listener, MediaProjection projection,
                        int width, int height, int densityDpi, int bitRate) {
        super(muxer, listener, width, height, bitRate);
        this.projection = projection;
        this.densityDpi = densityDpi;
    }

    /**
     * The capture thread sets up its GL objects first, then creates the virtual display; the
     * caller does not wait for either.
     */
    @Override
    public void startEncoding() throws IOException {
        Surface inputSurface = prepareEncoder("video/avc", 30);
        codec.start();
        // Set here so frameAvailableSoon accepts frames before startCapture runs.
        active = true;
        capture = new ScreenCapture(projection, width, height, densityDpi, inputSurface, listener);
        capture.startAndWait();
        ScreenCapture.ScreenThread.ScreenHandler handler = capture.screenThread.getHandler();
        handler.sendEmptyMessage(ScreenCapture.ScreenThread.ScreenHandler.MSG_START_RECORDING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The display is skipped when the stop came first or there is no surface, so no
                // display is created after its release was queued.
                if (ScreenCapture.outputSurface == null || stopped) {
                    return;
                }
                // AUTO_MIRROR mirrors the projected screen into the output surface at width by
                // height and densityDpi.
                virtualDisplay = projection.createVirtualDisplay("GR-ScreenCapture", width, height, densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ScreenCapture.outputSurface, null, null);
                // A null display is only logged and reported; the codec keeps running.
                if (virtualDisplay == null) {
                    LogUtil.e("PSR VideoEncoder", "createVirtualDisplay failed");
                    listener.onCreateVirtualDisplayFail();
                }
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
        // The release messages go only to a capture thread that is ready.
        if (capture != null && capture.screenThread.ready) {
            ScreenCapture.ScreenThread.ScreenHandler handler = capture.screenThread.getHandler();
            // Released on the capture thread, so it follows the post that created it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                        virtualDisplay = null;
                    }
                }
            });
            // Release precedes quit so the recording objects are freed before the thread's loop
            // ends.
            handler.sendEmptyMessage(ScreenCapture.ScreenThread.ScreenHandler.MSG_RELEASE_RECORDING);
            handler.sendEmptyMessage(ScreenCapture.ScreenThread.ScreenHandler.MSG_QUIT);
        }
    }
}
