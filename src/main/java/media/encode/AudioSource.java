package media.encode;

import java.nio.ByteBuffer;

/**
 * PCM audio for the AudioEncoder.
 */
public interface AudioSource {
    /** Opens the source; false when it cannot record. */
    boolean prepare();

    void start();

    /** Reads up to size bytes into buffer; the count read. */
    int read(ByteBuffer buffer, int size);

    void stop();

    void release();

    int getChannelCount();

    int getBitrate();

    int getSampleRate();

    int getBitsPerSample();

    int getBufferSize();

    int getChannelMask();
}
