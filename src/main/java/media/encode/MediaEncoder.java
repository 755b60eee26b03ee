package media.encode;

import android.media.MediaCodec;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base of the audio and video encoders. Each has its own thread that drains the codec into the
 * muxer: it adds the encoder's track when the codec reports its format, writes samples once the
 * muxer has started, and on stop ends the stream, drains it and releases the codec. Samples that
 * come out while paused are dropped and the paused time is cut out of later time stamps.
 */
public abstract class MediaEncoder implements RecordServiceCallback, Runnable {
    private static final long TIMEOUT_US = 10000;

    public final Object lock = new Object();
    public final RecordMuxer muxer;
    public final CaptureListener listener;
    public MediaCodec codec;
    public int trackIndex = -1;
    /** capturing; cleared once the encoder has finished */
    public volatile boolean active;
    /** a stop was asked for */
    public volatile boolean stopped;
    public volatile boolean paused;
    /** the end of the stream was signalled */
    public volatile boolean endOfStream;
    /** this encoder's track is in the started muxer */
    public volatile boolean muxerStarted;
    public int pendingFrames;
    public long pauseStartUs;
    public long pausedUs;
    public long lastPtsUs;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(RecordMuxer muxer, CaptureListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        if (muxer != null) {
            muxer.addEncoder(this);
        }
    }

    @Override
    public void startThread(String name) {
        new Thread(this, name).start();
    }

    @Override
    public void blitFrame() {
    }

    /** Creates and starts the codec; the muxer calls it once every encoder is attached. */
    public void prepare() throws IOException {
        startEncoding();
    }

    public void startEncoding() throws IOException {
    }

    /** Begins or resumes capture. */
    public void startCapture() {
        synchronized (lock) {
            active = true;
            lock.notifyAll();
        }
    }

    public void pause() {
        synchronized (lock) {
            if (!paused) {
                paused = true;
                pauseStartUs = getTimestamp();
            }
        }
    }

    public void resumeRecording() {
        synchronized (lock) {
            if (paused) {
                pausedUs += getTimestamp() - pauseStartUs;
                paused = false;
            }
        }
        startCapture();
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        onRecordStop();
    }

    public void onRecordStop() {
    }

    /** Frees what the subclass holds once the codec is released. */
    public void release() {
    }

    /** Wakes the drain thread; false once the encoder is stopping. */
    public boolean frameAvailableSoon() {
        synchronized (lock) {
            if (!active || stopped) {
                return false;
            }
            pendingFrames++;
            lock.notifyAll();
            return true;
        }
    }

    public void requestSyncFrame(boolean immediately) {
    }

    /** Audio: queues an empty buffer that carries the end-of-stream flag. */
    public void signalEndOfStream() {
        queueInput(null, 0, getTimestamp(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        endOfStream = true;
    }

    /** The current time in microseconds, on the clock of the video frames' time stamps. */
    public long getTimestamp() {
        return System.nanoTime() / 1000;
    }

    public void queueBuffer(ByteBuffer buffer, int length, long ptsUs) {
        if (active && !stopped) {
            queueInput(buffer, length, ptsUs, 0);
        }
    }

    /** Queues length bytes of buffer, over several input buffers when one is too small. */
    private synchronized void queueInput(ByteBuffer buffer, int length, long ptsUs, int flags) {
        if (buffer != null) {
            buffer.position(0).limit(Math.max(length, 0));
        }
        do {
            if (codec == null) {
                return;
            }
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int size = 0;
            if (buffer != null && buffer.hasRemaining()) {
                size = Math.min(buffer.remaining(), input.remaining());
                ByteBuffer chunk = buffer.duplicate();
                chunk.limit(chunk.position() + size);
                input.put(chunk);
                buffer.position(buffer.position() + size);
            }
            codec.queueInputBuffer(index, 0, size, ptsUs, flags);
        } while (buffer != null && buffer.hasRemaining());
    }

    /**
     * Writes what the codec has ready; true once the codec has put out its end of stream.
     */
    public synchronized boolean drain() {
        if (codec == null) {
            return true;
        }
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxer != null && trackIndex < 0) {
                    trackIndex = muxer.addTrack(codec.getOutputFormat());
                }
                continue;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer data = codec.getOutputBuffer(index);
            boolean codecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            muxerStarted = muxer != null && trackIndex >= 0 && muxer.isStarted();
            if (!codecConfig && bufferInfo.size > 0 && !paused && muxerStarted && data != null) {
                long pts = Math.max(bufferInfo.presentationTimeUs - pausedUs, lastPtsUs);
                lastPtsUs = pts;
                bufferInfo.presentationTimeUs = pts;
                muxer.writeSampleData(trackIndex, data, bufferInfo);
                requestSyncFrame(false);
            }
            codec.releaseOutputBuffer(index, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    /**
     * The drain thread: drains on every frame, and at least every 33 ms, until stopped; then ends
     * the stream and finishes.
     */
    @Override
    public void run() {
        try {
            while (true) {
                synchronized (lock) {
                    if (!stopped && pendingFrames == 0) {
                        try {
                            lock.wait(33);
                        } catch (InterruptedException e) {
                            stopped = true;
                        }
                    }
                    pendingFrames = 0;
                }
                if (stopped) {
                    break;
                }
                drain();
            }
        } catch (Exception e) {
            LogUtil.e("PSR MediaEncoder", "drain failed", e);
        }
        finish();
    }

    private void finish() {
        synchronized (lock) {
            active = false;
            lock.notifyAll();
        }
        try {
            if (codec != null) {
                signalEndOfStream();
                // some codecs never put out the end of stream: give up after about a second
                for (int tries = 0; tries < 100 && !drain(); tries++) {
                }
            }
        } catch (Exception e) {
            LogUtil.e("PSR MediaEncoder", "end of stream failed", e);
        }
        synchronized (this) {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    LogUtil.w("PSR MediaEncoder", "codec stop failed", e);
                }
                codec.release();
                codec = null;
            }
        }
        release();
        if (muxer != null) {
            muxer.encoderFinished(this);
        }
    }
}
