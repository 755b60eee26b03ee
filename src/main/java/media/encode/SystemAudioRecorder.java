/*
 * Captures mono 16-bit PCM at 44.1 kHz through AudioRecord as an AudioSource. prepare finds the
 * first input source that initializes and starts it, returning true only once recording is
 * running. read, stop and release then act on that AudioRecord, and the getters report the fixed
 * format.
 */
package media.encode;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import recorder.engine.media.video.settings.RecordSettings;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class SystemAudioRecorder implements AudioSource {
    /**
     * Tried in this order; the first one whose AudioRecord reaches STATE_INITIALIZED is kept.
     */
    public static final int[] audioSources = new int[]{MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.VOICE_RECOGNITION};

    public AudioRecord audioRecord;

    @Override
    public boolean prepare() {
        // When in-game music is supported, this source always declines.
        if (RecordSettings.instance.isSupportGameInnerMusic()) {
            return false;
        }

        boolean started = false;

        try {
            int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int bufferSize = 25600;
            if (bufferSize < minBufferSize) {
                // A larger minimum is rounded up to the next multiple of 1024 and doubled: a
                // minimum of 30000 gives (29 + 1) × 1024 × 2 = 61440. A negative error result from
                // getMinBufferSize leaves 25600.
                bufferSize = (minBufferSize / 1024 + 1) * 1024 * 2;
            }

            // use the first audio source that initializes
            for (int audioSource : audioSources) {
                try {
                    audioRecord = new AudioRecord(audioSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                } catch (Exception e) {
                    audioRecord = null;
                }
                if (null != audioRecord) {
                    break;
                }
            }

            if (audioRecord != null) {
                audioRecord.startRecording();
                // If the AudioRecord starts but is not recording, as when permission is denied,
                // this is logged and prepare returns false. audioRecord stays set, so a later stop
                // and release still reach it.
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    LogUtil.e("PSR SystemAudioRecord", "audioRecord permission denied");
                } else {
                    started = true;
                }
            }

        } catch (Exception e) {
            LogUtil.e("PSR SystemAudioRecord", "Init AudioCapture", e);
        }

        return started;
    }

    /**
     * Restarts the recording that stop ended (prepare already started the first one).
     */
    @Override
    public void start() {
        if (audioRecord != null) {
            audioRecord.startRecording();
        }
    }

    @Override
    public int read(final ByteBuffer buffer, int size) {
        // Passes on AudioRecord's byte count or negative error code unchanged; returns 0 when
        // prepare kept no AudioRecord.
        if (audioRecord != null) {
            return audioRecord.read(buffer, size);
        }

        return 0;
    }

    @Override
    public void stop() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                LogUtil.e("PSR SystemAudioRecord", "Stop exception", e);
            }
        }
    }

    @Override
    public void release() {
        if (audioRecord != null) {
            audioRecord.release();
        }
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public int getBitrate() {
        return 64000;
    }

    @Override
    public int getSampleRate() {
        return 44100;
    }

    @Override
    public int getBitsPerSample() {
        return 16;
    }

    @Override
    public int getBufferSize() {
        // Fixed at 1024, independent of the buffer size given to AudioRecord in prepare.
        return 1024;
    }

    @Override
    public int getChannelMask() {
        return AudioFormat.CHANNEL_IN_MONO;
    }
}
