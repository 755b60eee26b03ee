/*
 * Exercises the recorder protocol that the game start-up publishes on the manager's static field.
 * The tests cover saving a clip to the gallery through MediaStore, backed by a fake provider,
 * routing permission answers back from the activity, merge passes, video info JSON, edit-list
 * parsing, free-space limits, settings and quality presets. Most results arrive later, through
 * callbacks or through the status lines the fixture collects, so tests wait with await or look
 * them up with heard. The Gallery lists are static and are cleared before every test.
 */
package com.rallaria.pandora.nsr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.RecorderFixture.await;
import static testing.RecorderFixture.heard;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.epicgames.ue4.GameActivity;

import app.panel.SyreNexManager;
import app.video.quality.BitrateConfig;
import app.video.quality.VideoQuality;
import recorder.engine.media.video.VideoEditInfo;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;
import recorder.sdk.core.internal.window.record.PermissionDialogTask;
import recorder.sdk.core.internal.window.record.RuntimePermissionDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import testing.RecorderFixture;

@RunWith(RobolectricTestRunner.class)
public class RecorderProtocolTest {
    private GameActivity game;
    private IRecorderProtocol recorder;
    /**
     * Gallery callbacks append their path (and URI) here; await polls it because the save
     * completes after the call returns.
     */
    private final List<String> saved = new ArrayList<>();

    @Before
    public void start() {
        game = RecorderFixture.startGame();
        recorder = SyreNexManager.recorderProtocol;
        Gallery.inserted.clear();
        Gallery.deleted.clear();
    }

    /**
     * Byte i is (byte)(i * 7), so content is predictable and the MD5 test can rebuild any slice;
     * each call overwrites the same clip.mp4.
     */
    private File video(int size) throws Exception {
        File file = new File(game.getExternalFilesDir(null), "clip.mp4");
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The gallery: keeps what is inserted and stores each item's bytes in a file. */
    public static class Gallery extends ContentProvider {
        /**
         * Both insert and update append a copy, so index 0 holds the insert's values and index 1
         * the first update's.
         */
        static final List<ContentValues> inserted = new ArrayList<>();
        static final List<Uri> deleted = new ArrayList<>();
        static File folder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(new ContentValues(values));
            // The row id is the count after insertion, so the first item is always .../1.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An item's bytes live in folder/<last path segment>, so item 1 is folder/1; if folder
            // does not exist, opening throws and the copy fails.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            inserted.add(new ContentValues(values));
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            return 1;
        }
    }

    @Test
    public void videoSavedToTheGalleryThroughMediaStore() throws Exception {
        Gallery.folder = game.getCacheDir();
        // Registering under the MediaStore authority sends the recorder's MediaStore calls to this
        // Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        File clip = video(4096);
        recorder.scanSavedMediaFile(3, clip.getPath(), "Highlights", (p, uri) -> saved.add(p + " " + uri), false);
        await(() -> !saved.isEmpty());
        assertEquals(clip.getPath() + " " + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", saved.get(0));
        // The entry is inserted under Movies/<folder name> and later updated with IS_PENDING 0;
        // the copied bytes must equal the clip's.
        assertEquals("Movies/Highlights", Gallery.inserted.get(0).getAsString(MediaStore.Video.VideoColumns.RELATIVE_PATH));
        assertEquals(0, (int) Gallery.inserted.get(1).getAsInteger(MediaStore.Video.VideoColumns.IS_PENDING));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(Gallery.folder, "1").toPath()));
    }

    @Test
    public void failedCopyRemovesTheGalleryEntryAndGivesNoUri() throws Exception {
        // This folder is never created, so openFile fails when the recorder writes the copy.
        Gallery.folder = new File(game.getCacheDir(), "unmounted");
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        File clip = video(4096);
        recorder.scanSavedMediaFile(3, clip.getPath(), "Highlights", (p, uri) -> saved.add(p + " " + uri), false);
        await(() -> !saved.isEmpty());
        assertEquals(clip.getPath() + " null", saved.get(0));
        // On failure the callback gets a null URI and the half-made entry, item 1, is expected to
        // be deleted.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1", Gallery.deleted.get(0).toString());
    }

    @Test
    public void storagePermissionOverlayRoutesTheAnswerBackFromTheActivity() throws Exception {
        String path = video(2048).getPath();
        // Running the task requests the permission and shows the overlay panel; the answer comes
        // back through the activity's onRequestPermissionsResult, and the id 7 leads the reported
        // line.
        new PermissionDialogTask(game, new StoragePermissionCallback(recorder, false, path, "", (p, uri) -> saved.add(p), 7),
                Manifest.permission.WRITE_EXTERNAL_STORAGE).run();
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(View.VISIBLE, RuntimePermissionDialog.current.panelView.getVisibility());
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(heard("7 -17 WRITE_EXTERNAL_STORAGE denied"));

        new PermissionDialogTask(game, new StoragePermissionCallback(recorder, false, path, "", (p, uri) -> saved.add(p), 8),
                Manifest.permission.WRITE_EXTERNAL_STORAGE).run();
        request = shadowOf(game).getLastRequestedPermission();
        // When granted, the same callback goes on to save the clip, and its listener receives the
        // path.
        game.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> saved.contains(path));

        // With the permission already held, the listener is expected to get true right away.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<Boolean> answers = new ArrayList<>();
        new PermissionDialogTask(game, (permission, granted) -> answers.add(granted), Manifest.permission.RECORD_AUDIO).run();
        assertEquals("[true]", answers.toString());
    }

    @Test
    public void mergePassesReportTheirResults() throws Exception {
        String clip = video(1024).getPath();
        // The merge passes are answered at once by the VideoUtilExt stub, which reports "header"
        // or "tail" plus the overlay name. An image merge therefore yields one tail line, and an
        // inner merge yields a header line and a tail line.
        recorder.videoMergeImage(11, clip, "logo.png", false);
        assertTrue(heard("11 0 tail logo.png"));
        recorder.videoMergeInner(12, clip, "intro.mp4", "outro.mp4");
        assertTrue(heard("12 0 header intro.mp4"));
        assertTrue(heard("12 0 tail outro.mp4"));
    }

    @Test
    public void videoInfoJsonCarriesThumbnailHashAndDuration() throws Exception {
        File file = video(1000);
        // Duration 2500 ms is expected as 2.5 in the JSON, in seconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0,
                Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        recorder.generateVideoInfoJson(9, "{\"paths\":[\"" + file.getPath() + "\"]}", true);

        // The status line is "9 0 " plus the JSON array, so the first 4 characters are cut off.
        String json = RecorderFixture.statuses().stream().filter(s -> s.startsWith("9 0 ")).findFirst().get().substring(4);
        JSONObject info = new JSONArray(json).getJSONObject(0);
        assertEquals(file.getPath(), info.getString("localVideoPath"));
        assertEquals(2.5, info.getDouble("duration"), 0.001);
        assertEquals(1000, info.getLong("size"));
        assertTrue(new File(info.getString("cover")).isFile());
        // The expected hash is taken over the first 256 bytes and the last 256 bytes of the
        // 1000-byte clip, which start at offset 1000 - 256 = 744, using video()'s i * 7 formula.
        byte[] probe = new byte[512];
        for (int i = 0; i < 256; i++) {
            probe[i] = (byte) (i * 7);
            probe[256 + i] = (byte) ((744 + i) * 7);
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(probe)) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals(md5.toString(), info.getString("md5"));
        assertEquals("", recorder.getVideoChanceToMD5("/no/such/file.mp4"));

        // Input that is not JSON is expected to report -1 for id 10.
        recorder.generateVideoInfoJson(10, "not json", true);
        assertTrue(heard("10 -1 "));
    }

    @Test
    public void editListIsParsedWithItsRangesAndSpeed() throws Exception {
        VideoEditInfo edit = new VideoEditInfo(2, "/src.mp4");
        File dest = new File(game.getExternalFilesDir(null), "cuts/out.mp4");
        // speed 1.5, cover 0 read as false, two ranges in ms; parsing is expected to create the
        // destination file, including its cuts folder.
        edit.parseJson(new JSONObject("{\"speed\":1.5,\"cover\":0,\"bgmFilePath\":\"/bgm.aac\",\"destVideo\":\""
                + dest.getPath() + "\",\"timestamps\":[{\"start\":1000,\"end\":5000},{\"start\":7000,\"end\":9000}]}"));
        assertEquals(1.5f, edit.speed, 0f);
        assertFalse(edit.cover);
        assertEquals("/bgm.aac", edit.bgmFilePath);
        assertTrue(dest.isFile());
        assertEquals(2, edit.timeStamps.length);
        assertEquals(5000, edit.timeStamps[0].end);
        assertEquals(7000, edit.timeStamps[1].start);
    }

    @Test
    public void freeSpaceLimitAndSettings() {
        // With 500 MB free, a negative limit and 400 MB pass and 600 MB fails.
        RecorderFixture.freeStorageMb(500);
        recorder.setMinAvailableSpaceMB(-5);
        assertTrue(recorder.isFreeDiskSpaceEnough());
        recorder.setMinAvailableSpaceMB(400);
        assertTrue(recorder.isFreeDiskSpaceEnough());
        recorder.setMinAvailableSpaceMB(600);
        assertFalse(recorder.isFreeDiskSpaceEnough());

        assertEquals(30000, RecordSettings.instance.getFreeRecordMinDuration(2000));
        assertTrue(RecordSettings.instance.getBoolean("NoSuchKey", true));
        assertTrue(RecordSettings.instance.isSupportRecordPauseAndRestart());
        // Preset 2 starts at 2500000 and follows the value stored under 101202. Preset 7 gives
        // 4000000, and so does preset 3 once the boolean is stored. Reading that boolean key with
        // getInt returns the given default, 7.
        assertEquals(2500000, BitrateConfig.getBitrate(2));
        ParamCache.putInt(101202, 3000000);
        assertEquals(3000000, BitrateConfig.getBitrate(2));
        assertEquals(4000000, BitrateConfig.getBitrate(7));
        ParamCache.putBoolean(101203, true);
        assertEquals(4000000, BitrateConfig.getBitrate(3));
        assertEquals(7, ParamCache.getInt(101203, 7));
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-mdpi")
    public void presetsGiveTheShortSideAndFollowTheScreenAspect() {
        ParamCache.putBoolean(100029, true);
        VideoQuality normal = new VideoQuality(2);
        assertEquals(1280, normal.videoWidth);
        assertEquals(720, normal.videoHeight);
        // With the flag set, preset 2 matches the screen's 1280x720 and preset 1 has width 960.
        // The highest preset is still limited to the screen's 720 height.
        assertEquals(960, new VideoQuality(1).videoWidth);
        VideoQuality highest = new VideoQuality(3);
        assertEquals(720, highest.videoHeight);
        ParamCache.putInt(101102, 600);
        VideoQuality custom = new VideoQuality(2);
        // A height of 600 at the screen's 1280:720 aspect gives 600 × 1280 / 720 ≈ 1066.7, which
        // the preset brings down to a width of 1064.
        assertEquals(1064, custom.videoWidth);
        assertEquals(600, custom.videoHeight);
        // portrait output on a landscape screen steps down until it fits
        ParamCache.putInt(100022, 1);
        VideoQuality portrait = new VideoQuality(2);
        assertEquals(360, portrait.videoWidth);
        // Portrait steps down to 360x640, a size that fits within the screen's 720-pixel height.
        assertEquals(640, portrait.videoHeight);
    }
}
