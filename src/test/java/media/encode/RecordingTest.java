/*
 * Runs whole recordings through the recorder protocol that SyreNexManager holds, on a Robolectric
 * game activity. It checks the status lines the recorder sends back, read through
 * RecorderFixture.heard. The tests wait for "1 1002" before checking a running recording, "1 1003"
 * on failure, and "2 1000 " followed by the output path when a file is finished. Each test picks a
 * capture source, calls prepareRecordEnv, then drives pause, resume, render or stop and inspects
 * RecordService, shadows and the written files.
 */
package media.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.RecorderFixture.await;
import static testing.RecorderFixture.heard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;

import com.epicgames.ue4.GameActivity;
import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;

import app.panel.SyreNexManager;
import recorder.core.sdk.service.RecordService;
import recorder.engine.media.video.settings.ParamCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import testing.RecorderFixture;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private GameActivity game;
    private IRecorderProtocol recorder;

    @Before
    public void start() {
        game = RecorderFixture.startGame();
        recorder = SyreNexManager.recorderProtocol;
    }

    /**
     * Waits for the first "2 1000 " status, then returns the text after that 7-character prefix,
     * which is the finished file's path.
     */
    private String finishedFile() {
        await(() -> heard("2 1000 "));
        return RecorderFixture.statuses().stream().filter(s -> s.startsWith("2 1000 ")).findFirst().get().substring(7);
    }

    @Test
    public void surfaceCaptureWritesTheFileAndPausesWithoutEndingIt() {
        recorder.setCaptureSource(2);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 {\"rts\":"));
        assertTrue(RecordService.running);
        // A non-empty merge temp file shows samples are already being written before the pause.
        await(() -> new File(recorder.mergeTempPath).length() > 0);

        // Pausing flags every encoder of the shared muxer without ending the file; resuming clears
        // each flag.
        recorder.pauseRecord();
        for (MediaEncoder encoder : RecordService.muxer.encoders) {
            assertTrue(encoder.paused);
        }
        recorder.resumeRecord();
        for (MediaEncoder encoder : RecordService.muxer.encoders) {
            assertFalse(encoder.paused);
        }

        recorder.stopRecord(14);
        File file = new File(finishedFile());
        // The finished file is the merge temp path inside a TMP folder, and stopping clears the
        // running flag.
        assertEquals(recorder.mergeTempPath, file.getPath());
        assertTrue(file.getParentFile().getName().equals("TMP") && file.length() > 0);
        assertFalse(RecordService.running);
    }

    @Test
    public void gameFrameWithoutAGameSurfaceStopsWithFailure() {
        recorder.setCaptureSource(2);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 "));
        // With the surface source there is no game surface, so a render call reports 1003 and the
        // recording then ends with a 2 1000 status.
        recorder.onPostRender();
        await(() -> heard("1 1003 ") && heard("2 1000 "));
    }

    @Test
    public void systemCaptureAsksConsentAndRunsTheForegroundService() {
        MediaProjectionManager projections = game.getSystemService(MediaProjectionManager.class);
        Intent consent = projections.createScreenCaptureIntent();
        // The consent activity must resolve so startActivityForResult has a target. The service is
        // registered for binding so that the manager receives its binder.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, ScreenRecordService.class), service.binder);

        recorder.prepareRecordEnv(2);
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        // The consent request uses code 111; a cancelled result is reported as -15 with its
        // message.
        assertEquals(111, asked.requestCode);
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(heard("1 -15 permission request cancel by user"));

        recorder.prepareRecordEnv(2);
        asked = shadowOf(game).getNextStartedActivityForResult();
        // Waits until binding has handed the manager this service, so the OK result reaches a
        // bound service.
        await(() -> ((ScreenRecordManager) recorder).recorder == service);
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service goes to the foreground with notification id 110.
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        // the host has no screen projection to hand out
        assertTrue(heard("1 1003 "));
    }

    @Test
    public void renderTextureRecordsByGlAndByTheVulkanRenderer() {
        ParamCache.values.put(102202, 7L);
        recorder.setCaptureSource(1);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 ") && new File(recorder.mergeTempPath).length() > 0);
        // Source 1 records from a render texture; one post-render call feeds a frame before the
        // stop.
        recorder.onPostRender();
        recorder.stopRecord(14);
        assertTrue(new File(finishedFile()).length() > 0);
        ShadowLog.clear();

        // After 11 is put under 103202, the next run takes the Vulkan renderer path, whose library
        // must be loaded. Creating its display fails here, and the run ends with 2 1000.
        ParamCache.putInt(103202, 11);
        recorder.setCaptureSource(1);
        assertTrue(VulkanRTSdk.libraryLoaded);
        ParamCache.values.put(102202, 7L);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1003 CreateVulkanDisplayFail") && heard("2 1000 "));
        ShadowLog.clear();

        // Once 1280 and 720 are stored under 103204 and 103205, the same path starts (1002), takes
        // a frame and finishes a file.
        ParamCache.putInt(103204, 1280);
        ParamCache.putInt(103205, 720);
        ParamCache.values.put(102202, 7L);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 "));
        recorder.onPostRender();
        recorder.stopRecord(14);
        finishedFile();
    }

    @Test
    public void momentVideoReportsWhatTheCodecEngineAnswers() throws Exception {
        File src = new File(game.getExternalFilesDir(null), "moment.mp4");
        assertTrue(src.createNewFile());
        // A real source file with one 0–4000 span reaches the codec engine, whose -911 answer is
        // reported under the caller's id 5.
        recorder.generateMomentVideo(5, "[{\"srcVideo\":\"" + src.getPath() + "\",\"timestamps\":[{\"start\":0,\"end\":4000}]}]");
        assertTrue(heard("5 -911 the codec engine stand-in cannot cut or merge video"));
        // A request without a source video is refused with -2, since no recording has been
        // started.
        recorder.generateMomentVideo(6, "[{\"timestamps\":[]}]");
        assertTrue(heard("6 -2 please invoke startRecord first"));
    }

    @Test
    public void microphoneIsMixedWithTheBackgroundMusic() throws Exception {
        // the host's part: what the shadow extractor knows of the asset, a microphone, an AAC encoder
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = game.getAssets().openFd("BGM1.aac");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                asset.getLength()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[0]);
        // Every microphone sample is the constant 3000, so the mixed value varies only with the
        // music.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.putShort(i, (short) 3000);
                }
                return size;
            }
        });
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // The AAC encoder copies its PCM input into encoded and passes it through unchanged, so
        // the mixed samples can be read before any compression.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            synchronized (encoded) {
                for (int i = in.position(); i < in.limit(); i++) encoded.write(in.get(i));
            }
            out.put(in);
        }));

        // The boolean under 100004 is true for this run only and is set back to false afterwards,
        // so later tests start without it.
        ParamCache.putBoolean(100004, true);
        recorder.setCaptureSource(2);
        recorder.prepareRecordEnv(2);
        await(() -> encoded.size() >= 64);
        recorder.stopRecord(14);
        finishedFile();
        ParamCache.putBoolean(100004, false);
        // Reads the decoded music that the recorder cached as BGM1-44100.pcm, to compute the
        // expected mix.
        byte[] music = Files.readAllBytes(new File(game.getDir("VRecorder", 0), "BGM1-44100.pcm").toPath());
        ByteBuffer bgm = ByteBuffer.wrap(music).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer mixed = ByteBuffer.wrap(encoded.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // a mono microphone and stereo music: the mic sample weighs 2/4, each music channel 1/4
        for (int i = 0; i < 32; i++) {
            // Music frame i takes 4 bytes (two channels) and mic sample i takes 2. For example,
            // channels of 1000 and 200 give (6000 + 1000 + 200) / 4 = 1800, using int division.
            assertEquals((3000 * 2 + bgm.getShort(4 * i) + bgm.getShort(4 * i + 2)) / 4, mixed.getShort(2 * i));
        }
        // Music frame 31 is non-zero, so the loop above would catch a mix that left the music out.
        assertTrue(bgm.getShort(4 * 31) != 0);
    }
}
