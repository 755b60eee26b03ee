package media.encode;

import android.view.Surface;

import recorder.engine.media.video.settings.ParamCache;

import java.io.IOException;

/**
 * Encodes a texture the game renders (ParamCache 102202): each frame goes through TextureCapture's
 * render thread into the codec's input surface, by GL or by the Vulkan SDK.
 */
public class RenderTextureEncoder extends MediaVideoEncoderBase {
    public TextureCapture capture;

    public RenderTextureEncoder(RecordMuxer muxer, CaptureListener listener, int width, int height, int bitRate) {
        super(muxer, listener, width, height, bitRate);
    }

    @Override
    public void startEncoding() throws IOException {
        Surface inputSurface = prepareEncoder("video/avc", 30);
        codec.start();
        active = true;
        capture = new TextureCapture(width, height, inputSurface, listener);
        capture.renderThread.start();
        TextureCapture.frameQueue.offer(-1L);
    }

    /** Runs on the game's render thread after each frame. */
    @Override
    public void blitFrame() {
        long textureId = ParamCache.getLong(102202, 0L);
        if (capture == null || paused || stopped || textureId == 0) {
            return;
        }
        TextureCapture.frameQueue.offer(textureId);
        frameAvailableSoon();
    }

    @Override
    public void stop() {
        super.stop();
        if (capture != null) {
            TextureCapture.frameQueue.offer(-2L);
            TextureCapture.frameQueue.offer(-3L);
        }
    }
}
