/*
 * Captures PCM from an AudioSource and feeds it to an AAC MediaCodec, optionally blending in a
 * looping background track first. startCapture starts the source and, while no thread reference is
 * held, an AudioThread. That thread calls mixBgm to load a decoded BGM PCM file into bgmData, then
 * repeatedly runs encodeLoop, which reads chunks, mixes them with bgmData at bgmOffset, and queues
 * and drains them through the inherited MediaEncoder methods. prepare creates and starts the
 * codec. The inherited flags active, stopped, paused and endOfStream decide when encodeLoop
 * returns and when the thread waits on lock.
 */
package media.encode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import app.core.AppContext;
import app.support.base.common.util.ConfigValueParser;

import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class AudioEncoder extends MediaEncoder {

    /**
     * Returns true once the asset opens, and false for a null context, a null or empty name, or an
     * IOException; the stream is closed at once and a close failure is ignored.
     */
    public static boolean assetExists(Context context, String assetName) {
        boolean exists = false;
        if (!(context == null || TextUtils.isEmpty(assetName))) {
            InputStream is = null;
            try {
                is = context.getAssets().open(assetName);
                exists = true;
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            } catch (IOException e2) {
                // asset missing
            }
        }
        return exists;
    }

    public static void mixBgm(AudioEncoder encoder) {
        // The number of numbered BGM assets to choose from, parsed with 0 as the default; a count
        // of 0 or less skips mixing without any log line.
        int bgmCount = ConfigValueParser.parseInt(RecordSettings.instance.getString("BgmAudioCount"), 0);
        if (bgmCount > 0) {
            String message;
            if (!ParamCache.getBoolean(100004, false)) {
                message = "bgm mix settings disabled";
            } else if (AppContext.getContext() == null) {
                message = "bgm mix failed, context is null";
            } else {
                // Picks an index from 1 to bgmCount, so a count of 3 gives BGM1.aac, BGM2.aac or
                // BGM3.aac.
                int bgmIndex = new Random().nextInt(bgmCount) + 1;
                String bgmName = "BGM" + bgmIndex + ".aac";
                if (assetExists(AppContext.getContext(), bgmName)) {
                    Context context = AppContext.getContext();
                    MediaFormat format;
                    if (context != null && !TextUtils.isEmpty(bgmName)) {
                        AssetManager manager = context.getAssets();
                        try {
                            AssetFileDescriptor fd = manager.openFd(bgmName);
                            MediaExtractor extractor = new MediaExtractor();
                            extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                            // Uses the first track whose MIME type starts with "audio/"; if none
                            // matches, track stays -1 and format ends up null.
                            int track = -1;
                            for (int i = 0; i < extractor.getTrackCount(); i++) {
                                MediaFormat fmt = extractor.getTrackFormat(i);
                                if (fmt != null && fmt.getString("mime").startsWith("audio/")) {
                                    track = i;
                                    break;
                                }
                            }
                            if (track >= 0) {
                                format = extractor.getTrackFormat(track);
                            } else {
                                format = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            format = null;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            format = null;
                        }
                    } else {
                        format = null;
                    }
                    if (format == null) {
                        LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio format.");
                        return;
                    }
                    int channels = format.getInteger("channel-count");
                    int sampleRateInHz = format.getInteger("sample-rate");
                    // A zero channel count or sample rate stops the method before any encoder
                    // field or bgmChannels is touched.
                    if (channels == 0 || sampleRateInHz == 0) {
                        LogUtil.i("PSR MediaAudioEncoder", "failed to get bgm audio channel count or sample rate.");
                        return;
                    }
                    // Static, so the channel count of the last loaded BGM governs mixing in every
                    // AudioEncoder's encodeLoop.
                    bgmChannels = channels;
                    int recorderSampleRateInHz;
                    if (encoder.source != null && encoder.source.getSampleRate() > 0) {
                        recorderSampleRateInHz = encoder.source.getSampleRate();
                    } else {
                        recorderSampleRateInHz = 0;
                    }
                    // The BGM is decoded at the recorder's rate so bgmData can be mixed sample by
                    // sample; without a positive rate the method returns with mixing off.
                    if (recorderSampleRateInHz <= 0) {
                        LogUtil.i("PSR MediaAudioEncoder", "failed to get recorder sample rate " + recorderSampleRateInHz);
                        return;
                    }
                    // %5d pads to five characters, so 44100 gives "BGM2-44100.pcm" and 8000 gives
                    // "BGM2- 8000.pcm" with a space; the name keys the cached decode by track and
                    // rate.
                    String targetFileName = String.format("BGM%d-%5d.pcm", bgmIndex, recorderSampleRateInHz);
                    File targetFile = new File(AppContext.getContext().getDir("VRecorder", Context.MODE_PRIVATE), targetFileName);
                    // The decode runs only when no cached file exists, and existence is checked
                    // again afterwards; if no file appears, bgmReady stays false and capture goes
                    // on without music.
                    if (!targetFile.exists()) {
                        MMCodecSdk.instance.AudioDecode(AppContext.getContext().getAssets(), bgmName, recorderSampleRateInHz);
                    }
                    FileInputStream inputStream = null;
                    try {
                        if (targetFile.exists()) {
                            long targetFileSize = targetFile.length() / 1024L;
                            // Only files strictly between 1000 and 10000 KiB are loaded; integer
                            // division means exactly 1,024,000 bytes gives 1000 and is rejected,
                            // and other sizes leave mixing off.
                            if (targetFileSize > 1000L && targetFileSize < 10000L) {
                                inputStream = new FileInputStream(targetFile);
                                // available() sizes the array and one read is issued into it;
                                // bgmReady is set last, and encodeLoop mixes only when it is true.
                                encoder.bgmDataLength = inputStream.available();
                                encoder.bgmData = new byte[encoder.bgmDataLength];
                                inputStream.read(encoder.bgmData);
                                encoder.bgmReady = true;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e("PSR MediaAudioEncoder", "audio mixer error", e);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e2) {
                                LogUtil.e("PSR MediaAudioEncoder", "audio mixer close bgm file error.", e2);
                            }
                        }
                    }
                    // Returning here skips the final log line, which is reached only for a
                    // disabled setting, a null context or a missing asset.
                    return;
                }
                message = "src bgm file not exists, cancel mix bgm audio.";
            }
            LogUtil.i("PSR MediaAudioEncoder", message);
        }
    }

    /** The 16-bit little-endian PCM sample at offset. */
    public static int sample(byte[] pcm, int offset) {
        // The low byte is masked and the high byte sign-extends, so bytes 0x34 0x12 give 4660 and
        // bytes 0x00 0x80 give -32768.
        return (short) ((pcm[offset] & 0xff) | (pcm[offset + 1] << 8));
    }

    public static void encodeLoop(AudioEncoder encoder) throws InterruptedException {
        // Chunks are capped at 4096 bytes even when the source reports a larger buffer;
        // little-endian order makes getShort and putShort match the layout that sample() reads.
        int bufferSize = Math.min(encoder.source.getBufferSize(), 4096);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
        // Returns as soon as any flag changes, handing control back to AudioThread.run, which
        // waits while paused or stops the source once stopped.
        while (encoder.active && !encoder.stopped && !encoder.paused && !encoder.endOfStream) {
            buffer.clear();
            int readBytes = encoder.source.read(buffer, bufferSize);
            if (readBytes > 0) {
                buffer.limit(readBytes);
                buffer.position(0);
                // Mixing is done in place before queueBuffer and only for 16-bit input; other bit
                // depths, or input with more channels than the BGM, are queued unmixed.
                if (encoder.bgmReady && encoder.source.getChannelCount() != 0) {
                    int bytesPerSample = encoder.source.getBitsPerSample() / 8;
                    if (encoder.source.getChannelCount() == bgmChannels && bytesPerSample == 2) {
                        // same layout: average each 16-bit input sample with the looping BGM data
                        for (int i = 0; i + 1 < readBytes; i += 2) {
                            // Wraps to the start once fewer than two bytes remain, so the BGM
                            // loops; an odd trailing byte is never read.
                            if (encoder.bgmOffset + 1 >= encoder.bgmDataLength) {
                                encoder.bgmOffset = 0;
                            }
                            int bgm = sample(encoder.bgmData, encoder.bgmOffset);
                            // Averaging halves both signals so the sum cannot leave the short
                            // range: input 1000 with BGM -200 gives 400.
                            buffer.putShort(i, (short) ((buffer.getShort(i) + bgm) / 2));
                            encoder.bgmOffset += 2;
                        }
                    } else if (encoder.source.getChannelCount() < bgmChannels && bytesPerSample == 2) {
                        // fewer input channels than the BGM: fold two BGM channels into each input sample
                        for (int i = 0; i + 1 < readBytes; i += 2) {
                            // Each step consumes two BGM samples (four bytes), so the offset wraps
                            // once fewer than four bytes remain and that tail is skipped.
                            if (encoder.bgmOffset + 3 >= encoder.bgmDataLength) {
                                encoder.bgmOffset = 0;
                            }
                            // The input sample weighs 2/4 and each of the two BGM samples 1/4.
                            // Input 4000 with BGM samples 800 and 1200 gives (8000+800+1200)/4 = 2500.
                            int left = sample(encoder.bgmData, encoder.bgmOffset);
                            int right = sample(encoder.bgmData, encoder.bgmOffset + 2);
                            buffer.putShort(i, (short) ((buffer.getShort(i) * 2 + left + right) / 4));
                            encoder.bgmOffset += 4;
                        }
                    }
                }
                // Each non-empty chunk is queued with the current timestamp and drained right
                // away, before the next read.
                encoder.queueBuffer(buffer, readBytes, encoder.getTimestamp());
                encoder.drain();
                continue;
            }
            // Sleeps 1 ms when the source yields no data so the loop polls instead of spinning; an
            // interrupt here propagates out of encodeLoop, releases the source and ends the
            // thread.
            Thread.sleep(1L);
        }
    }


    /**
     * The whole decoded BGM as 16-bit little-endian PCM for the recorder's sample rate; null until
     * mixBgm loads it.
     */
    public byte[] bgmData;
    public int bgmDataLength;
    public static int bgmChannels = 2;
    public boolean bgmReady;
    /**
     * Byte position of the next BGM sample; it persists across encodeLoop calls, so the music
     * continues after a pause rather than restarting.
     */
    public int bgmOffset;

    /**
     * Non-null while a capture thread is held; stop clears it so startCapture can create a new
     * one.
     */
    public AudioThread audioThread;

    public AudioEncoder(RecordMuxer muxer, MediaEncoder.CaptureListener listener, AudioSource source) {
        super(muxer, listener);
        this.bgmData = null;
        this.bgmDataLength = 0;
        this.bgmOffset = 0;
        this.bgmReady = false;
        this.audioThread = null;
        this.source = source;
    }

    public final AudioSource source;

    /**
     * Capture thread at urgent-audio priority that loads the BGM once, then alternates between
     * waiting on lock while paused and running encodeLoop while recording, until active turns
     * false or the wait is interrupted.
     */
    public class AudioThread extends Thread {
        public AudioThread() {
            super("GR-AudioThread");
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                AudioEncoder.mixBgm(AudioEncoder.this);
                if (AudioEncoder.this.source != null) {
                    try {
                        while (AudioEncoder.this.active) {
                            synchronized (AudioEncoder.this.lock) {
                                // The check and the wait share lock, so a notify issued under lock
                                // after the check cannot be missed; an interrupt leaves the loop
                                // and releases the source.
                                if (AudioEncoder.this.active && !AudioEncoder.this.stopped && AudioEncoder.this.paused) {
                                    try {
                                        AudioEncoder.this.lock.wait();
                                    } catch (InterruptedException e) {
                                        break;
                                    }
                                    continue;
                                }
                            }
                            if (AudioEncoder.this.active && !AudioEncoder.this.stopped && !AudioEncoder.this.paused) {
                                try {
                                    AudioEncoder.encodeLoop(AudioEncoder.this);
                                    AudioEncoder.this.drain();
                                } finally {
                                    if (AudioEncoder.this.stopped) {
                                        AudioEncoder.this.source.stop();
                                    }
                                }
                            }
                        }
                    } finally {
                        // The source is released whenever the loop ends, normally or by exception;
                        // release() on the encoder does not touch it.
                        AudioEncoder.this.source.release();
                    }
                }

            } catch (Exception e2) {
                LogUtil.e("PSR MediaAudioEncoder", "AudioThread#run", e2);
                e2.printStackTrace();
            }
        }
    }

    @Override
    @TargetApi(16)
    public void prepare() throws IOException {
        // Resets per-session state so a prepared encoder starts with no muxer track, no end of
        // stream and the muxer marked as not started.
        this.trackIndex = -1;
        this.endOfStream = false;
        this.muxerStarted = false;
        MediaCodecInfo audioCodecInfo = null;
        int count = MediaCodecList.getCodecCount();
        // Looks for any encoder that advertises AAC; without one the method logs and returns,
        // leaving codec unset.
        search:
        for (int i = 0; i < count; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase("audio/mp4a-latm")) {
                        audioCodecInfo = codecInfo;
                        break search;
                    }
                }
            }
        }
        if (audioCodecInfo == null) {
            LogUtil.e("PSR MediaAudioEncoder", "Unable to find an appropriate codec for audio/mp4a-latm");
            return;
        }
        // Sample rate, channel count, mask and bitrate all come from the source, so the codec
        // input matches what encodeLoop queues.
        MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", this.source.getSampleRate(), this.source.getChannelCount());
        audioFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger("channel-mask", this.source.getChannelMask());
        audioFormat.setInteger("bitrate", this.source.getBitrate());
        audioFormat.setInteger("channel-count", this.source.getChannelCount());
        // max-input-size is set only for WwiseAudioRecorder sources, equal to their buffer size.
        if (this.source instanceof WwiseAudioRecorder) {
            audioFormat.setLong("max-input-size", this.source.getBufferSize());
        }
        // MediaCodec must be configured and started before it accepts input, so this order is
        // required.
        this.codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
        this.codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.codec.start();
    }

    @Override
    public void release() {
    }

    @Override
    public void pause() {
        // Besides the inherited pause, the source is stopped; startCapture starts it again.
        super.pause();
        if (this.source != null) {
            this.source.stop();
        }
    }

    @Override
    public void stop() {
        // Clearing the reference lets the next startCapture create a new thread.
        this.audioThread = null;
        super.stop();
    }

    @Override
    public void startCapture() {
        // Starts the source on every call, including a resume after pause, because pause stopped
        // it.
        super.startCapture();
        if (this.source != null) {
            this.source.start();
        }
        // While a thread reference is held, startCapture only restarts recording and starts no second
        // thread.
        if (this.audioThread == null) {
            this.audioThread = new AudioThread();
            this.audioThread.start();
        }
    }
}
