package testing;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import com.epicgames.ue4.GameActivity;

import app.panel.SyreNexManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the game as the host does, with the encoders and free storage a device has. */
public final class RecorderFixture {

    public static GameActivity startGame() {
        // the panel manager is a static singleton that would keep the previous test's activity, and
        // its panel would still hear the recorder's events
        if (SyreNexManager.instance != null && SyreNexManager.instance.panel != null) {
            SyreNexManager.instance.panel.removeView();
        }
        SyreNexManager.instance = null;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).setIsEncoder(true)
                        .build())
                .build());
        freeStorageMb(4096);
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    public static void freeStorageMb(long mb) {
        long blocks = mb * 256;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
    }

    /** What the game's listener got, one "type state message" each. */
    public static List<String> statuses() {
        return ShadowLog.getLogsForTag("GameActivity").stream()
                .map(l -> l.msg.substring("record status ".length())).collect(Collectors.toList());
    }

    public static boolean heard(String prefix) {
        return statuses().stream().anyMatch(s -> s.startsWith(prefix));
    }

    /** Runs the main thread (its clock too) until the condition holds, for up to five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; statuses " + statuses());
    }
}
