/*
 * Tests the recording pipeline's rules one at a time. The muxer starts only after every encoder's
 * track is added and finishes only after every encoder ends. Paused time is cut out of sample time
 * stamps, service settings pick the audio source, and the watermark is sized and placed from
 * ParamCache values. CountingSource feeds predictable PCM to AudioEncoder, and StampMuxer records
 * each time stamp written. Every test first starts the game activity, whose cache folder holds the
 * output files.
 */
package media.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.RecorderFixture.await;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;

import base.app.system.util.render.gl.TextureGeometry;
import recorder.core.sdk.service.RecordService;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import testing.RecorderFixture;

@RunWith(RobolectricTestRunner.class)
public class EncoderRulesTest {
    private File folder;

    @Before
    public void start() {
        folder = RecorderFixture.startGame().getCacheDir();
    }

    /** PCM from a "microphone" that counts up. */
    static class CountingSource implements AudioSource {
        /**
         * The next sample value; Java short arithmetic wraps it past 32767 to -32768, which the
         * time-stamp checks do not depend on.
         */
        short next;

        public boolean prepare() {
            return true;
        }

        public void start() {
        }

        public int read(ByteBuffer buffer, int size) {
            try {
                // The 10 ms sleep paces reads like a live device; an interrupt makes the read
                // return 0 bytes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return 0;
            }
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Writes at absolute indexes in 2-byte little-endian steps, so the buffer's position
            // is unchanged. With an odd size the last byte is left as it was.
            for (int i = 0; i + 1 < size; i += 2) {
                buffer.putShort(i, next++);
            }
            return size;
        }

        public void stop() {
        }

        public void release() {
        }

        public int getChannelCount() {
            return 1;
        }

        public int getBitrate() {
            return 64000;
        }

        public int getSampleRate() {
            return 44100;
        }

        public int getBitsPerSample() {
            return 16;
        }

        public int getBufferSize() {
            return 512;
        }

        public int getChannelMask() {
            return 16;
        }
    }

    /** A muxer that keeps the time stamps written to each track. */
    static class StampMuxer extends RecordMuxer {
        final List<Long> stamps = new ArrayList<>();
        String finished;

        StampMuxer(String path) throws Exception {
            super(path, null);
        }

        @Override
        public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Records the stamp before delegating, so stamps keep write order; synchronized so
            // writes from several threads add to the list one at a time.
            stamps.add(info.presentationTimeUs);
            super.writeSampleData(track, data, info);
        }
    }

    @Test
    public void muxerStartsWithEveryTrackAndFinishesWithEveryEncoder() throws Exception {
        List<String> done = new ArrayList<>();
        RecordMuxer.MuxerCallback callback = new RecordMuxer.MuxerCallback() {
            @Override
            public void onFileFinished(String path) {
                done.add(String.valueOf(path));
            }
        };
        RecordMuxer muxer = new RecordMuxer(new File(folder, "two.mp4").getPath(), callback);
        // Two encoders on one muxer mean two tracks must be added before it starts, as the checks
        // below show.
        MediaEncoder video = new CountingEncoder(muxer);
        MediaEncoder audio = new CountingEncoder(muxer);
        muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 640, 360));
        assertFalse(muxer.isStarted());
        muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        assertTrue(muxer.isStarted());
        muxer.encoderFinished(video);
        assertTrue(done.isEmpty());
        muxer.encoderFinished(audio);
        // The callback fires once, only after the last encoder finishes, and passes the muxer's
        // path.
        assertEquals(muxer.path, done.get(0));

        RecordMuxer empty = new RecordMuxer(new File(folder, "none.mp4").getPath(), callback);
        // When a muxer's only encoder finishes before any track was added, the muxer reports a
        // null path, which String.valueOf turns into "null".
        empty.encoderFinished(new CountingEncoder(empty));
        assertEquals("null", done.get(1));
    }

    static class CountingEncoder extends MediaEncoder {
        CountingEncoder(RecordMuxer muxer) {
            super(muxer, null);
        }
    }

    @Test
    public void pausedTimeIsCutOutOfTheTimeStampsAndStopEndsTheStream() throws Exception {
        StampMuxer muxer = new StampMuxer(new File(folder, "paused.mp4").getPath());
        AudioEncoder audio = new AudioEncoder(muxer, null, new CountingSource());
        audio.startThread("test-drain");
        muxer.prepare();
        muxer.start();
        await(() -> muxer.stamps.size() > 5);
        // The 600 ms pause would show as a jump of about 600 000 µs if paused time were kept; the
        // 300 000 µs bound below catches that.
        muxer.pause();
        Thread.sleep(600);
        int beforeResume = muxer.stamps.size();
        muxer.resume();
        await(() -> muxer.stamps.size() > beforeResume + 5);
        muxer.release();
        // Waits up to 3 s for the release to notify RecordGuard.waitLock; by then the encoder must
        // have dropped its codec and become inactive.
        synchronized (RecordGuard.waitLock) {
            RecordGuard.waitLock.wait(3000);
        }
        assertNull(audio.codec);
        assertFalse(audio.active);
        for (int i = 1; i < muxer.stamps.size(); i++) {
            long gap = muxer.stamps.get(i) - muxer.stamps.get(i - 1);
            // Each gap must be non-negative, so stamps never go backwards across the pause.
            assertTrue("gap " + gap, gap >= 0 && gap < 300_000);
        }
    }

    @Test
    public void settingsPickTheAudioSource() throws Exception {
        Intent start = new Intent()
                .putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH", new File(folder, "a.mp4").getPath())
                .putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 2)
                .putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 2);
        // with in-game music on, MMCodecSdk loads the game's audio engine at start
        RecordSettings.instance.properties.setProperty("IsSupportGameInnerMusic", "true");
        System.loadLibrary("WGRecorder");
        SurfaceRecordService wwise = new SurfaceRecordService();
        // With in-game music on, handleIntent picks the game audio recorder and logs that choice.
        wwise.handleIntent(start);
        assertTrue(ShadowLog.getLogsForTag("PSR SurfaceRecordService").stream()
                .anyMatch(l -> l.msg.equals("use wwise audio recorder")));
        WwiseAudioRecorder game = new WwiseAudioRecorder();
        assertTrue(game.prepare());
        // The game recorder reports 48000 Hz and a buffer of 2048 * 2 = 4096 bytes.
        assertEquals(48000, game.getSampleRate());
        assertEquals(2048 * 2, game.getBufferSize());
        wwise.stopRecording();

        RecordSettings.instance.properties.setProperty("IsSupportGameInnerMusic", "false");
        // With in-game music off, the system recorder is used, and it must still prepare.
        assertTrue(new SystemAudioRecorder().prepare());
        ParamCache.putBoolean(100027, false);
        SurfaceRecordService silent = new SurfaceRecordService();
        silent.handleIntent(start);
        // With false stored under 100027, the new service's muxer gets only one encoder.
        assertEquals(1, RecordService.muxer.encoders.size());
        silent.stopRecording();
    }

    @Test
    public void watermarkIsPlacedAndScaledFromTheSettings() {
        // Worked numbers for a 1920x1080 frame: the overlay is 320x96. posX is 0.9 * 1920 = 1728
        // less half the width (160), so 1568. posY is 0.1 * 1080 = 108 less half the height (48),
        // so 60.
        ParamCache.values.put(100018, "psr_watermark.png");
        ParamCache.values.put(100019, 0.9f);
        ParamCache.values.put(100020, 0.1f);
        WaterMarkTexture mark = new WaterMarkTexture(1920, 1080);
        assertEquals(320f, mark.overlay.scaleX, 0.01f);
        assertEquals(96f, mark.overlay.scaleY, 0.01f);
        assertEquals(1920 * 0.9f - 160f, mark.overlay.posX, 0.01f);
        assertEquals(108f - 48f, mark.overlay.posY, 0.01f);
        assertEquals(mark.textureId, mark.overlay.textureId);

        ParamCache.values.put(100018, "no-such-mark.png");
        // An asset that cannot be opened leaves the overlay null instead of throwing.
        assertNull(new WaterMarkTexture(1920, 1080).overlay);
    }

    @Test
    public void watermarkTopRowIsDrawnAtTheTop() {
        ParamCache.values.put(100018, "psr_watermark.png");
        TextureGeometry quad = new WaterMarkTexture(1920, 1080).overlay.geometry;
        // Each vertex takes two floats in both arrays, so its y and its t are at index 2 * vertex
        // + 1. Vertices above the centre must sample t = 0.
        for (int vertex = 0; vertex < quad.vertexCount; vertex++) {
            // y up in the frame; t = 0 is the bitmap's first (top) row
            float y = quad.vertexArray.get(vertex * 2 + 1);
            assertEquals(y > 0 ? 0f : 1f, quad.texCoordArray.get(vertex * 2 + 1), 0f);
        }
    }
}
