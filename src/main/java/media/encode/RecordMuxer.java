package media.encode;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the encoders' tracks into one MPEG-4 file. The muxer starts when every attached encoder
 * has added its track, and the file is finished when every encoder has finished.
 */
public class RecordMuxer {

    public interface MuxerCallback {
        /** The recording ended; path is the finished file, or null when nothing was written. */
        default void onFileFinished(String path) {
        }
    }

    public final String path;
    public final MuxerCallback callback;
    public final MediaMuxer muxer;
    public final List<MediaEncoder> encoders = new ArrayList<>();
    public int trackCount;
    public int finishedCount;
    public boolean started;

    public RecordMuxer(String path, MuxerCallback callback) throws IOException {
        this.path = path;
        this.callback = callback;
        this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public synchronized void addEncoder(MediaEncoder encoder) {
        encoders.add(encoder);
    }

    private synchronized List<MediaEncoder> attached() {
        return new ArrayList<>(encoders);
    }

    /**
     * Creates and starts every encoder's codec. An encoder left without a codec (no encoder for
     * its format on this device) is detached and stopped, so the file is written without it.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : attached()) {
            encoder.prepare();
            if (encoder.codec == null) {
                synchronized (this) {
                    encoders.remove(encoder);
                }
                encoder.stop();
            }
        }
    }

    /** Starts capture on every encoder. */
    public void start() {
        for (MediaEncoder encoder : attached()) {
            encoder.startCapture();
        }
    }

    public void pause() {
        for (MediaEncoder encoder : attached()) {
            encoder.pause();
        }
    }

    public void resume() {
        for (MediaEncoder encoder : attached()) {
            encoder.resumeRecording();
        }
    }

    /**
     * Stops every encoder; each ends its stream on its own thread, and the last one finishes the
     * file, so this returns at once.
     */
    public void release() {
        for (MediaEncoder encoder : attached()) {
            encoder.stop();
        }
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++trackCount == encoders.size()) {
            muxer.start();
            started = true;
            LogUtil.i("PSR RecordMuxer", "started with " + trackCount + " tracks: " + path);
        }
        return track;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            muxer.writeSampleData(track, data, info);
        }
    }

    public synchronized void encoderFinished(MediaEncoder encoder) {
        if (!encoders.contains(encoder) || ++finishedCount < encoders.size()) {
            return;
        }
        try {
            if (started) {
                muxer.stop();
            }
        } catch (Exception e) {
            LogUtil.e("PSR RecordMuxer", "stop failed", e);
        } finally {
            muxer.release();
        }
        if (callback != null) {
            callback.onFileFinished(started ? path : null);
        }
        synchronized (RecordGuard.waitLock) {
            RecordGuard.waitLock.notifyAll();
        }
    }
}
