/*
 * Routes a recording request to one of the recorder back ends and feeds it the encoding
 * parameters. prepareRecordEnv picks the path. For system capture it either asks for a
 * screen-capture grant with request code 111 or replays a kept one, and it reaches the recorder
 * through a bound ScreenRecordService or an instance built directly, depending on SDK levels. For
 * texture or surface capture it builds a local recorder and posts RESULT_OK itself.
 * handleActivityResult turns the result into Intent extras and hands them to
 * recorder.handleIntent; the recorder and resultIntent fields are shared by these steps, the
 * ServiceConnection and stopRecord.
 */
package media.encode;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import recorder.core.sdk.service.RecordService;
import screenrec.sdk.core.module.util.FileUtils;
import app.video.quality.BitrateConfig;
import app.video.quality.VideoQuality;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * 录制管理类，系统录制和surface录制的入口，实现录制入口的统一
 */
@TargetApi(21)
public class ScreenRecordManager extends IRecorderProtocol {
    /**
     * Host package's targetSdkVersion, read in initRecordEnv. It stays 0 if that lookup throws,
     * and then the bound-service branch, which needs a value above P, is never chosen. Being
     * static, it is shared by every instance.
     */
    public static int targetSdk = 0;
    /**
     * Active back end. prepareRecordEnv builds it, or onServiceConnected sets it from the binder;
     * stopRecord, stopServiceIfNeed or a service disconnect clear it.
     */
    public RecordService recorder;
    public boolean resultPending;
    /**
     * Last Intent passed to handleActivityResult, with its extras filled in. It is replayed on the
     * next prepare or service connection only while resultPending is true.
     */
    public Intent resultIntent;

    public ScreenRecordManager(Activity activity) {
        super(activity);
        initRecordEnv(activity);
    }

    @Override
    public void initRecordEnv(Activity activity) {
        super.initRecordEnv(activity);
        try {
            PackageInfo info = hostActivity.getPackageManager().
                    getPackageInfo(hostActivity.getPackageName(), 0);
            targetSdk = info.applicationInfo.targetSdkVersion;
        } catch (Exception ex) {
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void prepareRecordEnv(int recordType) {
        LogUtil.i("PSR ScreenRecordManager", "prepareRecordEnv start");
        // Low disk space ends the call before the record type is stored, reporting status 1 with
        // code -19.
        if (!super.isFreeDiskSpaceEnough()) {
            if (recordListener != null) {
                recordListener.onRecordStatus(1, -19, "");
            }
            return;
        }

        // Stored in the static currentRecordType; a value of -1 is rejected later in
        // handleActivityResult.
        currentRecordType = recordType;
        if (isCaptureSystem()) {
            // a kept projection result is only reused when the cached flag allows it
            resultPending = ParamCache.getBoolean(100026, false);
            if (!resultPending) {
                resultIntent = null;
            }
            // The bound path is taken only when both the host's target SDK and the device are
            // above P (API 28); the recorder then arrives in onServiceConnected, which also
            // replays a kept result. Otherwise ScreenRecordService is built here and reused until
            // stopRecord clears it.
            if (targetSdk > Build.VERSION_CODES.P && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent intent = new Intent();
                intent.setClass(ownerActivity, ScreenRecordService.class);
                ownerActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                if (recorder == null) {
                    recorder = new ScreenRecordService(ownerActivity);
                }
                if (resultPending && resultIntent != null) {
                    // The replay is posted to the UI thread, so it runs after this method returns.
                    ownerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleActivityResult(111, Activity.RESULT_OK, resultIntent);
                        }
                    });
                }
            }
            // A non-null resultIntent here implies resultPending was true, because it was cleared
            // above otherwise, so the user is not asked for capture permission again.
            if (resultIntent != null) {
                return;
            }
            final MediaProjectionManager manager = (MediaProjectionManager) hostActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (null == manager) {
                recordListener.onRecordStatus(1, -17,
                        "cant get MediaProjectionManager");
                return;
            }
            Intent intent;
            // From API 34 the capture Intent is built with a config for the default display; older
            // releases use the plain Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
            } else {
                intent = manager.createScreenCaptureIntent();
            }
            // Both lookups must find a handler for the capture Intent, and either failing reports
            // code -17 instead of starting it.
            PackageManager pm = hostActivity.getPackageManager();
            ResolveInfo result = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (result == null) {
                recordListener.onRecordStatus(1, -17, "");
                return;
            }

            ActivityInfo activityInfo = intent.resolveActivityInfo(pm, 0);
            if (activityInfo != null) {
                hostActivity.startActivityForResult(intent, 111);
            } else {
                recordListener.onRecordStatus(1, -17, "");
            }
            LogUtil.i("PSR ScreenRecordManager", "prepareRecordEnv end");
        } else { //surface 录制
            // If the mode is neither texture nor surface, recorder stays null; the posted result
            // still runs, but handleIntent is skipped.
            if (recorder == null) {
                if (isCaptureTexture()) {
                    recorder = new RenderTextureRecordService();
                } else if (isCaptureSurface()) {
                    recorder = new SurfaceRecordService();
                }
            }
            ownerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty Intent is passed with RESULT_OK so handleActivityResult fills it
                    // with the same extras as a real capture result.
                    Intent intent = new Intent();
                    handleActivityResult(111, Activity.RESULT_OK, intent);
                }
            });
        }
    }

    //保存EGLContext
    @Override
    public void setShareRenderContext() {
        // Must run on the GL thread whose context is to be shared. With no current context EGL14
        // returns EGL_NO_CONTEXT, which is stored as is under key 102201.
        EGLContext context = EGL14.eglGetCurrentContext();
        ParamCache.values.put(102201, context);
    }

    /**
     * 用于获取MediaProjection
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.v("PSR ScreenRecordManager", "onActivityResult:resultCode=" + resultCode + ",data=" + data);
        if (111 == requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                if (recordListener != null) {
                    recordListener.onRecordStatus(1, -15, "permission request cancel by user");
                }
                return;
            }

            // The native codec library must already be loaded; otherwise the call reports code
            // 1003.
            if (!MMCodecSdk.libraryLoaded) {
                recordListener.onRecordStatus(1, 1003, "fail to start record");
                return;
            }
            try {
                if (ScreenRecordManager.currentRecordType == -1) {
                    recordListener.onRecordStatus(1, 1003, "type is -1");
                    return;
                }
                int videoType = ParamCache.getInt(100001, 2);
                VideoQuality quality = new VideoQuality(videoType);
                mergeTempPath = FileUtils.createVideoPath(currentRecordType, true);
                int encoderBitRate = BitrateConfig.getBitrate(quality.type);
                int videoOrientation = ParamCache.getInt(100022, 2);
                // Orientation 2 makes the longer side the width, and any other value makes it the
                // height. For a 1280x720 quality, 2 gives 1280x720 and 1 gives 720x1280, whichever
                // way round VideoQuality reports it.
                if (videoOrientation == 2) {
                    videoWidth = Math.max(quality.videoWidth, quality.videoHeight);
                    videoHeight = Math.min(quality.videoWidth, quality.videoHeight);
                } else {
                    videoWidth = Math.min(quality.videoWidth, quality.videoHeight);
                    videoHeight = Math.max(quality.videoWidth, quality.videoHeight);
                }
                LogUtil.d("PSR ScreenRecordManager", "handleActivityResult start");
                // These keys are read back in RecordService.handleIntent. SurfaceRecordService
                // falls back to 0 for size and bitrate, 1 for audio and -1 for type when a key is
                // absent.
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", resultCode);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH", mergeTempPath);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", encoderBitRate);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", videoWidth);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", videoHeight);
                data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", currentRecordType);

                RecordSettings settings = RecordSettings.instance;
                // Audio extras are added only when in-game music is supported. The source is 2 if
                // cached flag 100008 is set, else 1. Engine type 2 is added only for source 2 with
                // a case-insensitive name match, so receivers otherwise use their default.
                if (settings.isSupportGameInnerMusic()) {
                    boolean allowGameInnerMusic = ParamCache.getBoolean(100008, false);
                    int audioSource;
                    if (allowGameInnerMusic) {
                        audioSource = 2;
                    } else {
                        audioSource = 1;
                    }
                    data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", audioSource);
                    if (2 == audioSource) {
                        String engine = settings.getString("GameInnerMusicEngine");
                        if (TextUtils.equals("Wwise".toLowerCase(), engine.toLowerCase())) {
                            data.putExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 2);
                        }
                    }
                }
                // A null recorder, such as a service not yet connected, means nothing starts, but
                // resultIntent is still kept below.
                if (recorder != null) {
                    recorder.handleIntent(data);
                }
                resultIntent = data;
                LogUtil.i("PSR ScreenRecordManager", "handleActivityResult end");
            } catch (Exception ex) {
                LogUtil.e("PSR ScreenRecordManager", ex.getMessage());
                recordListener.onRecordStatus(1, -7, "");
            }
        }
    }

    @Override
    public void onPostRender() {
        // Forwards to initCapture, which in SurfaceRecordService blits the current frame into the
        // video encoder.
        if (recorder != null) {
            recorder.initCapture();
        }
    }

    @Override
    public void pauseRecord() {
        // pauseRecord forwards to onCaptureReady, and resumeRecord below forwards to
        // onCaptureError; in SurfaceRecordService these pause and resume the muxer.
        if (recorder != null) {
            recorder.onCaptureReady();
        }
    }

    @Override
    public void resumeRecord() {
        if (recorder != null) {
            recorder.onCaptureError();
        }
    }

    @Override
    public void stopRecord(int reason) {
        if (recorder != null) {
            recorder.stopRecording();
        }
        if (isCaptureSystem()) {
            if (!resultPending) {
                resultIntent = null;
            }
            stopServiceIfNeed();
            // Waits at most 100 ms on the shared lock, returning earlier if another thread
            // notifies it; interruption is ignored.
            synchronized (RecordGuard.waitLock) {
                try {
                    RecordGuard.waitLock.wait(100);
                } catch (Exception ex) {
                }
            }
        }
        // Dropping the recorder makes the next prepareRecordEnv build or bind a new one.
        recorder = null;
        ParamCache.putInt(102202, 0);
    }

    @Override
    public void stopServiceIfNeed() {
        // Acts only in the bound mode, chosen by the same SDK test as prepareRecordEnv; a directly
        // built recorder is left for stopRecord to clear.
        if (recorder != null) {
            if (targetSdk > Build.VERSION_CODES.P && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                recorder.stopSelf();
                ownerActivity.unbindService(serviceConnection);
                recorder = null;
            }
        }
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!isCaptureSystem()) {
                return;
            }
            // The binder must be a RecordService.LocalBinder, or this cast throws
            // ClassCastException.
            RecordService.LocalBinder binder = (RecordService.LocalBinder) service;
            recorder = binder.getService();
            // A kept grant is replayed as soon as the service is available, so recording restarts
            // without a new permission dialog.
            if (resultPending && resultIntent != null) {
                handleActivityResult(111, Activity.RESULT_OK, resultIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (isCaptureSystem()) {
                recorder = null;
            }
        }
    };
}
