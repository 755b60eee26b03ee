/*
 * Drives the Douyin share and send calls end to end. Each call is expected to start an activity in
 * the Douyin package whose extras carry file-provider URIs and fields built from the JSON options.
 * The reply is simulated by launching the entry activity with type, code and message extras, and
 * the outcome is read back as the last log line under the PeldaVioCore tag, as "share result N:
 * msg" or "send result N: msg". The tests expect share replies 0 and -2 to become 0 and 2, and
 * send replies 20000 and 20013 to become 0 and 2. Other codes pass through with Douyin's own
 * message. Codes 9, 10, 11 and 9999 are expected when a call is refused before anything is
 * launched.
 */
package com.peldavio.douyin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.douyin.d_2;
import com.epicgames.ue4.GameActivity;
import com.peldavio.core.GLConfigManager;
import com.peldavio.core.GLPlatform;
import com.peldavio.douyin.common.DouyinFileProvider;
import com.peldavio.douyin.douyinapi.DouYinEntryActivity;
import com.peldavio.douyin.douyinapi.StayInDouyinReceiver;
import com.peldavio.douyin.send.DouyinSend;
import com.peldavio.douyin.share.DouyinShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DouyinShareSendTest {
    /**
     * A file that file() writes under the external files folder is expected to reach Douyin as
     * this prefix followed by the file name.
     */
    private static final String URI = "content://com.tencent.nrc.douyin.fileprovider/external_files/";
    private Application app;
    private Activity game;

    @Before
    public void startGame() throws Exception {
        // Robolectric gives each test a new application and storage folders; the SDK and FileProvider
        // keep the first test's activity and folders in static fields
        Field initialized = GLPlatform.class.getDeclaredField("isInitialized");
        // With the flag reset, the game activity set up below initialises the SDK again against
        // this test's application instead of being skipped.
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Rewrites the client-key metadata in place; the module-switch test expects the new value to
     * apply from the next share call, without restarting the activity.
     */
    private void setAppId(String appId) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("PeldaVio.DouyinAppId", appId);
    }

    /**
     * Registers a package under Douyin's package name so the installed check passes; without it a
     * share ends with code 11.
     */
    private void installDouyin() {
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = d_2.DOUYIN_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(douyin);
    }

    /**
     * Writes the file's own name as its content, so the file-provider test can check the served
     * bytes, and returns the absolute path the share calls take.
     */
    private String file(String name) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return file.getPath();
    }

    /**
     * Takes the next started activity off Robolectric's queue, so every launch must be taken
     * exactly once. A caller entry naming the entry activity is required, because that is where
     * the simulated reply arrives.
     */
    private Bundle toDouyin() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(d_2.DOUYIN_PACKAGE, intent.getComponent().getPackageName());
        assertEquals("com.tencent.nrc.douyinapi.DouYinEntryActivity", intent.getStringExtra(d_2.EXTRA_CALLER_ENTRY));
        return intent.getExtras();
    }

    /**
     * Builds the reply intent the way Douyin is expected to return it, aimed at the entry activity
     * by class name, and runs it through setup so the activity handles it and reports the result.
     */
    private DouYinEntryActivity answer(int type, int code, String msg) {
        Intent intent = new Intent().setClassName(app, "com.tencent.nrc.douyinapi.DouYinEntryActivity")
                .putExtra(d_2.EXTRA_TYPE, type).putExtra(d_2.EXTRA_ERROR_CODE, code).putExtra(d_2.EXTRA_ERROR_MSG, msg);
        return Robolectric.buildActivity(DouYinEntryActivity.class, intent).setup().get();
    }

    /**
     * Keeps only the last message logged under the tag, or null if nothing was logged.
     */
    private static String lastResult() {
        return ShadowLog.getLogsForTag("PeldaVioCore").stream().map(l -> l.msg).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void shareVideoReachesDouyinAndTheAnswerComesBack() throws Exception {
        installDouyin();
        new DouyinShare().share(4, "Win #mvp", "", "", "", "", file("clip.mp4"),
                "{\"shareId\":\"s1\",\"landedPageType\":2,\"hashtags\":[{\"hashtag\":\"mvp\",\"index\":4}],"
                        + "\"hashtagStickers\":[{\"text\":\"gg\",\"locationX\":0.5,\"locationY\":0.25}],"
                        + "\"microAppInfo\":\"{\\\"microAppId\\\":\\\"tt7\\\",\\\"microAppTitle\\\":\\\"Game\\\"}\"}");
        Bundle sent = toDouyin();
        assertEquals(d_2.TYPE_SHARE_REQUEST, sent.getInt(d_2.EXTRA_TYPE));
        assertEquals(Arrays.asList(URI + "clip.mp4"), sent.getStringArrayList("douyin.media.videos"));
        assertEquals(Arrays.asList("mvp"), sent.getStringArrayList("douyin.share.hashtags"));
        assertEquals("Win #mvp", sent.getString("douyin.share.title"));
        assertEquals(Arrays.asList("mvp@4"), sent.getStringArrayList("douyin.share.title_markers"));
        assertEquals(Arrays.asList("gg@0.5,0.25"), sent.getStringArrayList("douyin.stickers.hashtags"));
        assertEquals("tt7", sent.getStringArray("douyin.share.micro_app")[0]);
        assertEquals("s1", sent.getString("douyin.share.id"));
        assertTrue(sent.getBoolean("douyin.share.publish_page"));

        // A reply code of 0 with no message gets the default text; afterwards the entry activity
        // must be finishing and must have no queued messages left.
        DouYinEntryActivity entry = answer(d_2.TYPE_SHARE_RESPONSE, 0, null);
        assertEquals("share result 0: share success", lastResult());
        assertTrue(entry.isFinishing());
        assertEquals(0, DouYinEntryActivity.mDouyinMessagesQueue.size());
    }

    @Test
    public void shareImageAlbumWithStickersAndTaskThenCancelAndError() throws Exception {
        installDouyin();
        String sticker = file("logo.png");
        // Type 3 takes image paths separated by commas; /gone.png does not exist and is expected
        // to be dropped rather than fail the share, leaving two URIs.
        new DouyinShare().share(3, "", "", "", "", file("a.png") + "," + file("b.png") + ",/gone.png", "",
                "{\"imageAlbumMode\":true,\"imageStickers\":[{\"localIdentifier\":\"" + sticker + "\",\"offsetX\":0.1,"
                        + "\"offsetY\":0.2,\"normalizedSizeX\":0.3,\"normalizedSizeY\":0.3,\"scale\":2,\"startTime\":0,"
                        + "\"endTime\":1500,\"rotate\":0}],"
                        + "\"productExtraInfo\":\"{\\\"micro_app_task_id\\\":42,\\\"agent_client_key\\\":\\\"ak\\\"}\"}");
        Bundle sent = toDouyin();
        assertEquals(Arrays.asList(URI + "a.png", URI + "b.png"), sent.getStringArrayList("douyin.media.images"));
        assertTrue(sent.getBoolean("douyin.media.image_album"));
        // An image sticker is written as URI@offsetX,offsetY, then xScale, where the integer 2
        // prints as 2.0, then startTime-endTime in ms.
        assertEquals(Arrays.asList(URI + "logo.png@0.1,0.2 x2.0 0-1500ms"), sent.getStringArrayList("douyin.stickers.images"));
        // productExtraInfo is a nested JSON string; its numeric task id arrives as a long in the
        // extras bundle.
        assertEquals(42L, sent.getBundle("douyin.extras").getLong("micro_app_task_id"));
        answer(d_2.TYPE_SHARE_RESPONSE, -2, null);
        assertEquals("share result 2: share cancel", lastResult());

        new DouyinShare().share(3, "", "", "", "", file("c.png"), "", "");
        toDouyin();
        // A failure code other than 0 or -2 keeps its value and Douyin's message in the logged
        // result.
        answer(d_2.TYPE_SHARE_RESPONSE, -5, "publish failed");
        assertEquals("share result -5: publish failed", lastResult());
    }

    @Test
    public void shareResultCodesForNotInstalledBadInputNotInitialisedAndModuleOff() throws Exception {
        // The first call runs before installDouyin, so it must stop at the installed check with
        // 11.
        new DouyinShare().share(4, "", "", "", "", "", file("v.mp4"), "");
        assertEquals("share result 11: Douyin app is not installed", lastResult());
        installDouyin();
        // The video path does not exist, and an image share with no images at all is also refused;
        // both give 9, with different messages.
        new DouyinShare().share(4, "", "", "", "", "", "/sdcard/none.mp4", "");
        assertEquals("share result 9: missing required paramters", lastResult());
        new DouyinShare().share(3, "", "", "", "", "", "", "");
        assertEquals("share result 9: invalid parameters", lastResult());

        // An empty client key is expected to read as an SDK that was never initialised.
        setAppId("");
        new DouyinShare().share(4, "", "", "", "", "", file("v.mp4"), "");
        assertEquals("share result 9999: Douyin Api not initialized.", lastResult());

        setAppId("offapp");
        // Switching GLShare off for this key must refuse the share with code 10 before anything is
        // launched.
        GLConfigManager.putModuleSwitcher("offapp", "[{\"module\":\"GLShare\",\"enabled\":false}]");
        new DouyinShare().share(4, "", "", "", "", "", file("v.mp4"), "");
        assertEquals("share result 10: Douyin Share module is disabled, please contact the developer and config",
                lastResult());
        setAppId("awnrcclientkey");
    }

    @Test
    public void sendLinkImageAndMiniAppToContacts() throws Exception {
        installDouyin();
        // Type 2 sends a link to contacts; the HTML array is expected in the order URL, title,
        // description, cover.
        new DouyinSend().send(2, "Join me", "", "https://game.example/room/7", "", "", "",
                "{\"linkDescription\":\"room 7\",\"linkCoverURLString\":\"https://game.example/c.png\"}");
        Bundle link = toDouyin();
        assertEquals(d_2.TYPE_CONTACT_REQUEST, link.getInt(d_2.EXTRA_TYPE));
        assertEquals(Arrays.asList("https://game.example/room/7", "Join me", "room 7", "https://game.example/c.png"),
                Arrays.asList(link.getStringArray("douyin.contact.html")));
        // Contact replies use their own codes: 20000 is logged as 0 success, 20013 as 2 cancel,
        // and -7 passes through with its message.
        answer(d_2.TYPE_CONTACT_RESPONSE, 20000, "ok");
        assertEquals("send result 0: send success", lastResult());

        new DouyinSend().send(3, "", "", "", "", file("shot.png"), "", "");
        assertEquals(Arrays.asList(URI + "shot.png"), toDouyin().getStringArrayList("douyin.media.images"));
        answer(d_2.TYPE_CONTACT_RESPONSE, 20013, "");
        assertEquals("send result 2: send cancel", lastResult());

        // Type 5 sends a mini app; the array holds appId, title, path and query, then an empty
        // last slot that the options leave unset.
        new DouyinSend().send(5, "Play", "", "", "", "", "", "{\"appId\":\"tt7\",\"path\":\"pages/room\",\"query\":\"id=7\"}");
        assertEquals(Arrays.asList("tt7", "Play", "pages/room", "id=7", ""),
                Arrays.asList(toDouyin().getStringArray("douyin.media.micro_app")));
        answer(d_2.TYPE_CONTACT_RESPONSE, -7, "blocked");
        assertEquals("send result -7: blocked", lastResult());

        // The same link without description or cover is refused with 9, and assertNull below
        // proves no activity was started for it.
        new DouyinSend().send(2, "Join me", "", "https://game.example/room/7", "", "", "", "{}");
        assertEquals("send result 9: invalid parameters", lastResult());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherIntentGoesBackToTheGameAndStayInDouyinResultReachesTheShare() throws Exception {
        // An intent with none of the reply extras is sent back to the game activity, and the entry
        // activity finishes.
        DouYinEntryActivity entry = Robolectric.buildActivity(DouYinEntryActivity.class, new Intent()).setup().get();
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        installDouyin();
        new DouyinShare().share(4, "", "", "", "", "", file("v.mp4"), "");
        toDouyin();
        // The broadcast is aimed at this app's package; its result is only seen after the main
        // looper runs, hence the idle before the check.
        app.sendBroadcast(new Intent("com.peldavio.douyin.STAY_IN_DOUYIN").setPackage(app.getPackageName())
                .putExtra(StayInDouyinReceiver.EXTRA_CALLBACK_TYPE, DouYinEntryActivity.DOUYIN_SHARE_CALLBACK)
                .putExtra(StayInDouyinReceiver.EXTRA_ERROR_CODE, 0).putExtra(StayInDouyinReceiver.EXTRA_ERROR_MSG, "stay"));
        ShadowLooper.idleMainLooper();
        assertEquals("share result 0: stay", lastResult());
        // Once the result has been delivered, its entry is expected to be removed from the
        // receiver's queue.
        assertNull(StayInDouyinReceiver.mDouyinReceiverMessagesQueue.get(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK));
    }

    @Test
    public void fileProviderServesASharedFile() throws Exception {
        installDouyin();
        // The provider must be created for the content resolver to find its authority.
        Robolectric.buildContentProvider(DouyinFileProvider.class).create();
        Uri uri = Uri.parse(DouyinFileProvider.getFileUri(d_2.a(game), file("replay.mp4")));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // file() wrote the name as the content, so reading "replay.mp4" back proves the URI
            // maps to that very file.
            assertEquals("replay.mp4", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
