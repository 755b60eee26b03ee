/*
 * Records the screen through MediaProjection into a native encoder and reports progress through a
 * wrapped listener. The calls build on each other. setRecordListener installs the wrapper on the
 * native side. prepareRecordEnv checks disk space, stores the record type and opens the capture
 * permission dialog with request code 111. handleActivityResult turns the grant into a projection
 * and an output path. startRecord mirrors the screen onto the Surface that the native recorder
 * returns. stopRecord releases the display and the projection before stopping native recording.
 * Failures are reported at level 1 with negative codes such as -15, -17, -19 and -911.
 */
package com.rallaria.pandora.nsr;

import sdk.core.record.media.util.RecordFileUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.view.Surface;

import app.video.quality.BitrateConfig;
import app.video.quality.VideoQuality;

import recorder.engine.media.video.event.Event;
import recorder.engine.media.video.event.EventSource;
import recorder.engine.media.video.event.MessageBus;
import recorder.engine.media.video.settings.ParamCache;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class ScreenRecordMgr extends IRecorderProtocol {

    /**
     * startRecord passes the bitrate from BitrateConfig as the third argument. A null return means
     * there is no encoder surface, and startRecord then returns without creating a virtual
     * display.
     */
    public final native Surface nativeStartRecord(int width, int height, int videoQuality, String filePath, boolean isRecordVoice);

    public final native void nativeStopRecord();

    public final native void nativePauseRecord();

    public final native void nativeResumeRecord();

    /**
     * Receives the wrapper built in setRecordListener, so every status the native side reports
     * passes through the path rewrite and MessageBus posting there.
     */
    public final native void nativeSetListener(OnRecordListener listener);

    public NDKHelper ndkHelper;

    @Override
    public void setShareRenderContext() {

    }

    @Override
    public void onPostRender() {

    }


    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other request code is also dropped, and it logs the same message as a
        // missing listener.
        if (recordListener == null || 111 != requestCode) {
            LogUtil.e( "PSR MediaProjectionMgr", "please setRecordListener first !!!");
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            recordListener.onRecordStatus(1, -15, "user cancel permission request");
            return;
        }

        try {
            MediaProjectionManager mgr = (MediaProjectionManager) hostActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            assert mgr != null;
            // An earlier projection is stopped before it is replaced, so at most one stays held in
            // the shared field.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            mediaProjection = mgr.getMediaProjection(resultCode, data);
            // currentRecordType was set from recordType in prepareRecordEnv before the permission
            // dialog was shown, so the path matches this record type.
            mergeTempPath = RecordFileUtil.createRecordPath(currentRecordType, true);
        } catch (Exception err) {
            LogUtil.e("PSR MediaProjectionMgr", err.getMessage());
            recordListener.onRecordStatus(1, -911, err.getMessage());
        }
    }

    public ScreenRecordMgr(Activity activity) {
        super(activity);
        // The helper is created before the library check so the field is set even when loading
        // failed, but the system paths are passed to native only on success.
        ndkHelper = new NDKHelper(activity);
        hostActivity = activity;
        if(NDKHelper.checkLibraryLoaded()) {
            File extFileDir = activity.getExternalFilesDir( "GameJoyRecorder");
            // A missing or uncreatable external directory is only logged; construction continues.
            if( extFileDir == null || (!extFileDir.exists() && !extFileDir.mkdir()) ) {
                LogUtil.e( "PSR MediaProjectionMgr", "make sure android.permission.XXX_EXTERNAL_STORAGE declared in AndroidManifest.xml");
            }

            String fileDir = activity.getFilesDir().getAbsolutePath();
            // When getExternalFilesDir returned null, native receives the internal files path for
            // both arguments.
            String extFileDirPath = extFileDir != null ? extFileDir.getAbsolutePath() : fileDir;
            LogUtil.d( "PSR MediaProjectionMgr", "fileDir : " + fileDir + ", extFileDir : " + extFileDirPath);
            ndkHelper.nativeSetSystemPath( activity, fileDir, extFileDirPath);
        }
        else {
            LogUtil.e( "PSR MediaProjectionMgr", "load so error");
        }
    }

    @Override
    public void prepareRecordEnv(int recordType){
        // A missing listener is only logged; the method continues, and every later status call
        // checks for null.
        if (recordListener == null)
            LogUtil.e( "PSR MediaProjectionMgr", "please setRecordListener first !!!");

        // When space is short, the result is reported as -19 with an empty message and no dialog
        // is shown.
        boolean isFreeEnough = super.isFreeDiskSpaceEnough();
        if( !isFreeEnough ) {
            if( recordListener != null )
                recordListener.onRecordStatus( 1, -19, "");
            return;
        }

        MediaProjectionManager mgr = (MediaProjectionManager) hostActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assert mgr != null;
        Intent intent = mgr.createScreenCaptureIntent();

        // Stored before the dialog opens so that handleActivityResult and the listener wrapper see
        // this type once the grant returns.
        currentRecordType = recordType;
        // Two separate resolution checks, both reported as -17: no matching activity at all, or an
        // intent whose activity info cannot be resolved.
        if( hostActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null ) {
            if( recordListener != null )
                recordListener.onRecordStatus(1, -17, "unknown permission deny");
        }
        else if( intent.resolveActivityInfo(hostActivity.getPackageManager(), 0) != null ) {
            // The result comes back through handleActivityResult, which accepts only this request
            // code 111.
            hostActivity.startActivityForResult(intent, 111);
        }
        else {
            if( recordListener != null )
                recordListener.onRecordStatus(1, -17, "cant pull media project permission dialog");
        }
    }

    @Override
    public void generateMomentVideo( int momentPosition, String momentName ) {
        super.generateMomentVideo(momentPosition, momentName);
    }

    @Override
    public void setRecordListener( OnRecordListener listener) {
        // Replaces any earlier wrapper; the caller's listener is captured and always receives the
        // final level, code and message.
        recordListener = new OnRecordListener() {
            @Override
            public void onRecordStatus(int level, int errCode, String msg) {

                // Every status is posted with its code and no arguments, so a 1000 success is
                // posted twice: here, and again below with the path.
                MessageBus.post(new Event("RecordStatus", null), errCode, EventSource.Priority.NORMAL, new Object[0]);
                String notifyMsg = msg;
                if ((2 == level) && (errCode == 1000)) {
                    String rawPath = notifyMsg;
                    // For record type 2 the file is moved out of the temporary folder, e.g.
                    // x/TMP/a.mp4 becomes x/a.mp4. Other types keep the path unchanged.
                    if( 2 == currentRecordType ) {
                        // drop the temporary folder from the path and move the file there
                        rawPath = notifyMsg.replace("TMP" + File.separator, "");
                        Logger.logMessage("fromFile:" + notifyMsg + " <<< toFile:" + rawPath, 0);
                        // A failed rename is only logged; the notification below still goes out.
                        if (!new File(notifyMsg).renameTo(new File(rawPath))) {
                            Logger.logMessage("fail to modify file", 1);
                        }
                    }
                    // The listener then receives {"type": currentRecordType, "dest": path} as JSON;
                    // if building it throws, the original message is forwarded unchanged.
                    try {
                        MessageBus.post(new Event("RecordStatus", null), 1000, EventSource.Priority.NORMAL, new Object[]{rawPath});
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", currentRecordType);
                        jsonObject.put("dest", rawPath);
                        notifyMsg = jsonObject.toString();
                    } catch (Exception e) {
                        Logger.logMessage(e.getMessage(), 1);
                    }
                }

                listener.onRecordStatus(level, errCode, notifyMsg);
            }
        };
        // After this, native status calls reach the caller only through the wrapper.
        nativeSetListener( recordListener);
    }

    @Override
    public void startRecord(){

        // Both settings fall back to defaults when unset: no voice recording, and quality level 2.
        boolean isRecordVoice = ParamCache.getBoolean(100008, false);
        int videoLevel = ParamCache.getInt( 100001, 2);
        VideoQuality videoQuality = new VideoQuality( videoLevel);
        int videoBitRate = BitrateConfig.getBitrate(videoQuality.videoLevel);
        // Stored in the shared fields so other code sees the size actually used for this
        // recording.
        videoWidth  = videoQuality.videoWidth;
        videoHeight = videoQuality.videoHeight;
        // mergeTempPath comes from handleActivityResult, so startRecord needs a granted projection
        // first.
        Surface surface = nativeStartRecord( videoQuality.videoWidth, videoQuality.videoHeight, videoBitRate, mergeTempPath, isRecordVoice);
        if( surface == null ) {
            LogUtil.e( "PSR MediaProjectionMgr", "surface is null");
            return;
        }

        DisplayMetrics displayMetrics = hostActivity.getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;
        // The display matches the encoder surface size at the screen's density, and the
        // auto-mirror flag copies the screen onto it.
        virtualDisplay = mediaProjection.createVirtualDisplay( "NSR_Capture_Screen",
                videoQuality.videoWidth, videoQuality.videoHeight, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null,
                null);
    }

    @Override
    public void stopRecord(int errType){
        if( virtualDisplay != null )
            virtualDisplay.release();
        // Native recording is stopped only when a projection existed, so a repeated call does not
        // stop it again.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
            nativeStopRecord();
        }
    }

    @Override
    public void pauseRecord() {
        // Both pause and resume forward straight to native; the projection and display keep
        // running.
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }
}
