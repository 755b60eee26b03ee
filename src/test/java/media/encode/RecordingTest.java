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
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import testing.RecorderFixture;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private GameActivity game;
    private IRecorderProtocol recorder;

    @Before
    public void start() {
        SyreNexManager.instance = null;
        game = RecorderFixture.startGame();
        recorder = SyreNexManager.recorderProtocol;
    }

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

        recorder.pauseRecord();
        for (MediaEncoder encoder : RecordService.recordSource.encoders) {
            assertTrue(encoder.paused);
        }
        recorder.resumeRecord();
        for (MediaEncoder encoder : RecordService.recordSource.encoders) {
            assertFalse(encoder.paused);
        }

        recorder.stopRecord(14);
        File file = new File(finishedFile());
        assertEquals(recorder.mergeTempPath, file.getPath());
        assertTrue(file.getParentFile().getName().equals("TMP") && file.length() > 0);
        assertFalse(RecordService.running);
    }

    @Test
    public void gameFrameWithoutAGameSurfaceStopsWithFailure() {
        recorder.setCaptureSource(2);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 "));
        recorder.onPostRender();
        await(() -> heard("1 1003 ") && heard("2 1000 "));
    }

    @Test
    public void systemCaptureAsksConsentAndRunsTheForegroundService() {
        MediaProjectionManager projections = game.getSystemService(MediaProjectionManager.class);
        Intent consent = projections.createScreenCaptureIntent();
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, ScreenRecordService.class), service.binder);

        recorder.prepareRecordEnv(2);
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(111, asked.requestCode);
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(heard("1 -15 permission request cancel by user"));

        recorder.prepareRecordEnv(2);
        asked = shadowOf(game).getNextStartedActivityForResult();
        await(() -> ((ScreenRecordManager) recorder).recorder == service);
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(110, shadowOf(service).getLastForegroundNotificationId());
        // the host has no screen projection to hand out
        assertTrue(heard("1 1003 "));
    }

    @Test
    public void renderTextureRecordsByGlAndByTheVulkanRenderer() {
        ParamCache.values.put(102202, 7L);
        recorder.setCaptureSource(1);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1002 "));
        recorder.onPostRender();
        recorder.stopRecord(14);
        assertTrue(new File(finishedFile()).length() > 0);
        ShadowLog.clear();

        ParamCache.putInt(103202, 11);
        recorder.setCaptureSource(1);
        assertTrue(VulkanRTSdk.libraryLoaded);
        ParamCache.values.put(102202, 7L);
        recorder.prepareRecordEnv(2);
        await(() -> heard("1 1003 CreateVulkanDisplayFail") && heard("2 1000 "));
        ShadowLog.clear();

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
        recorder.generateMomentVideo(5, "[{\"srcVideo\":\"" + src.getPath() + "\",\"timestamps\":[{\"start\":0,\"end\":4000}]}]");
        assertTrue(heard("5 -911 the codec engine stand-in cannot cut or merge video"));
        recorder.generateMomentVideo(6, "[{\"timestamps\":[]}]");
        assertTrue(heard("6 -2 please invoke startRecord first"));
    }
}
