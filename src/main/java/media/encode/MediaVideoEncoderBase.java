/*
 * Sets up a MediaCodec video encoder that takes its input from a Surface, and drives its key
 * frames. prepareEncoder first confirms that some encoder for the MIME type lists surface input.
 * It then builds the MediaFormat from the stored size and bit rate plus ParamCache switches,
 * configures the codec and returns its input Surface for a subclass to start and feed.
 * requestSyncFrame asks the codec for key frames on a counted interval, and signalEndOfStream
 * closes the input side. codec, trackIndex, endOfStream and muxerStarted come from MediaEncoder.
 */
package media.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Range;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import java.io.IOException;

@TargetApi(16)
public abstract class MediaVideoEncoderBase extends MediaEncoder {
    /**
     * The only input format an encoder must list to be chosen is surface input, because frames
     * arrive through createInputSurface and not through byte buffers.
     */
    public static int[] supportedColorFormats = {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };

    public final int width;
    public final int height;
    public final int bitRate;
    /**
     * Number of requestSyncFrame calls between sync frames; it stays 45 until prepareEncoder
     * recomputes it from the frame rate.
     */
    public int syncFrameInterval;
    public int frameCounter;

    public MediaVideoEncoderBase(final RecordMuxer muxer, final CaptureListener listener,
                                 final int width, final int height, final int bitRate) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.syncFrameInterval = 45;
        this.frameCounter = 0;
    }

    @TargetApi(18)
    public Surface prepareEncoder(String mimeType, int frameRate) throws IOException {
        // Resets the per-recording output state before a new codec is made, so a reused encoder
        // starts with no track and no end of stream.
        trackIndex = -1;
        endOfStream = false;
        muxerStarted = false;

        MediaCodecInfo codecInfo = null;
        final int numCodecs = MediaCodecList.getCodecCount();

        // Scans every codec for the first encoder that supports mimeType and lists a format from
        // supportedColorFormats; the two breaks leave both loops as soon as one is found.
        for (int i = 0; i < numCodecs; i++) {
            final MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            final String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    int colorFormat = 0;
                    final MediaCodecInfo.CodecCapabilities caps;
                    try {
                        // The capability query runs at top priority. The finally block sets the
                        // thread back to NORM_PRIORITY whether or not the query throws, not to
                        // whatever priority it had before.
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        caps = info.getCapabilitiesForType(mimeType);
                    } finally {
                        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                    }
                    for (int c = 0; c < caps.colorFormats.length; c++) {
                        final int candidate = caps.colorFormats[c];
                        boolean recognized = false;
                        for (int cf : supportedColorFormats) {
                            if (cf == candidate) {
                                recognized = true;
                                break;
                            }
                        }
                        if (recognized) {
                            colorFormat = candidate;
                            break;
                        }
                    }
                    // A codec with no matching format is logged, and the scan continues with the
                    // next type and the next codec.
                    if (colorFormat == 0) {
                        LogUtil.e("PSR MediaVideoEncoderBase",
                            "couldn't find a good color format for " + info.getName() + " / " + mimeType);
                    }

                    if (colorFormat > 0) {
                        codecInfo = info;
                        break;
                    }
                }
            }
            if (codecInfo != null) {
                break;
            }
        }
        // With no suitable encoder anywhere, the caller gets an IllegalArgumentException before
        // any codec is created.
        if (codecInfo == null) {
            throw new IllegalArgumentException("Unable to find an appropriate codec for " + mimeType);
        }

        // The ParamCache value overrides the frameRate argument, which serves only as its default.
        // syncFrameInterval is 1.5 times that value, truncated: 30 gives 45 and 25 gives 37.
        int configuredFrameRate = ParamCache.getInt(100025, frameRate);
        syncFrameInterval = (int) (configuredFrameRate * 1.5F);

        final MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // The bit rate is also set under the raw key max-bitrate, with the same value as the
        // target.
        format.setInteger("max-bitrate", bitRate);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, configuredFrameRate);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, configuredFrameRate);
        }

        // One second between key frames; requestSyncFrame adds its own sync frame requests on top
        // of this.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // VBR is the default mode; the block below may replace it with constant quality.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // The codec is created by MIME type; the scan above only decides whether to go on at all.
        codec = MediaCodec.createEncoderByType(mimeType);
        // On Android P and later, and when ParamCache flag 100024 is on (default true), the format
        // is tuned to this codec's reported capabilities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && ParamCache.getBoolean(100024, true)) {
            MediaCodecInfo.CodecCapabilities capabilities = codec.getCodecInfo().getCapabilitiesForType(mimeType);
            MediaCodecInfo.EncoderCapabilities caps = capabilities.getEncoderCapabilities();
            // Constant quality mode uses the top of the codec's quality range, for example 100 for
            // a range of 0 to 100; the bit rate keys stay in the format.
            if (caps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
                Range<Integer> range = caps.getQualityRange();
                int quality = range.getUpper();
                format.setInteger("quality", quality);
            }

            boolean capLevel = ParamCache.getBoolean(100028, true);
            // Only the first High profile entry is used. Its level is capped at 4.2 when flag
            // 100028 is on, so a codec listing level 5.1 is configured at 4.2. The profile key is
            // set only if flag 100029 is on; that flag defaults to the IsSupportMediaKeyProfile
            // setting.
            for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
                if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    int limitLevel = profileLevel.level;
                    if (capLevel && limitLevel > MediaCodecInfo.CodecProfileLevel.AVCLevel42) {
                        limitLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
                    }
                    format.setInteger(MediaFormat.KEY_LEVEL, limitLevel);
                    if (ParamCache.getBoolean(100029,
                        RecordSettings.instance.getBoolean("IsSupportMediaKeyProfile", true))) {
                        format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
                    }
                    break;
                }
            }
        }

        LogUtil.i("PSR MediaVideoEncoderBase", "format: " + format);
        // createInputSurface has to follow configure and come before start; startEncoding calls
        // codec.start after this returns.
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec.createInputSurface();
    }

    @Override
    public void requestSyncFrame(boolean immediately) {
        // With an interval of 45 the count runs from 0 to 45, so a sync frame is requested on
        // every 46th call. An immediate request asks for one at once and restarts the count.
        if (immediately || frameCounter++ >= syncFrameInterval) {
            frameCounter = 0;
            Bundle params = new Bundle();
            // The framework expects the value 0 for this key, and the codec emits a sync frame
            // soon after, not necessarily on the very next frame.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    @Override
    public void signalEndOfStream() {
        // signalEndOfInputStream exists from API 18 and applies to Surface input. endOfStream is
        // set on every version, which also ends MediaSurfaceEncoder's ticking loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            codec.signalEndOfInputStream();
        }
        endOfStream = true;
    }
}
