/*
 * Supplies audio from the native MMCodecSdk as an AudioSource. prepare adopts the SDK's channel
 * count, sample rate and bit depth when all are non-zero. start, stop and release drive the SDK's
 * recording, and read pulls PCM from it into the caller's buffer.
 */
package media.encode;

import android.media.AudioFormat;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class WwiseAudioRecorder implements AudioSource {
    public int channelCount = 2;
    public int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    public int sampleRate = 48000;
    public int bitsPerSample = 16;

    @Override
    public boolean prepare() {
        int[] config = MMCodecSdk.instance.GetAudioConfig();

        // The config is read as [channels, sample rate, bits]. A null or different-length array
        // leaves the current values, and a zero in any slot restores 2 channels, 48000 Hz and 16
        // bits. A channel count other than 1 or 2 keeps the previous mask.
        if (null != config && config.length == 3) {
            if (!containsZero(config)) {
                channelCount = config[0];
                if (channelCount == 2) {
                    channelMask = AudioFormat.CHANNEL_IN_STEREO;
                } else if (channelCount == 1) {
                    channelMask = AudioFormat.CHANNEL_IN_MONO;
                }
                sampleRate = config[1];
                bitsPerSample = config[2];
            } else {
                channelCount = 2;
                channelMask = AudioFormat.CHANNEL_IN_STEREO;
                sampleRate = 48000;
                bitsPerSample = 16;
            }
            LogUtil.i("PSR WwiseAudioRecorder", "init channel_count:" + channelCount
                    + ", mask:" + channelMask + ",rate:" + sampleRate + ",bits:" + bitsPerSample);
        }

        // Always true, so SurfaceRecordService always builds an audio encoder for this source.
        return true;
    }

    @Override
    public void start() {
        MMCodecSdk.instance.StartRecord();
    }

    @Override
    public int read(final ByteBuffer buffer, int size) {
        int readSize = MMCodecSdk.instance.ReadAudioData(buffer, size);

        // Zero and negative SDK results both become 0.
        if (readSize > 0) {
            return readSize;
        }

        return 0;
    }

    @Override
    public void stop() {
        MMCodecSdk.instance.StopRecord();
    }

    @Override
    public void release() {
        // release stops the SDK recording the same way stop does.
        MMCodecSdk.instance.StopRecord();
    }

    @Override
    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public int getBufferSize() {
        int samplesPerFrame = MMCodecSdk.instance.GetAudioSamplesPerFrame();

        if (0 != samplesPerFrame) {
            // Bytes per frame: 1024 samples at 16 bits in stereo give 1024 × 16 / 8 × 2 = 4096.
            // 4096 is also the result when the SDK reports 0 samples.
            return samplesPerFrame * bitsPerSample / 8 * channelCount;
        }

        return 4096;
    }

    @Override
    public int getBitrate() {
        return 128000;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getChannelMask() {
        return channelMask;
    }

    @Override
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public final boolean containsZero(int[] config) {
        boolean bContainsZero = false;
        for (int i=0; i<config.length; ++i) {
            if (config[i] == 0) {
                bContainsZero = true;
                break;
            }
        }

        return bContainsZero;
    }
}
