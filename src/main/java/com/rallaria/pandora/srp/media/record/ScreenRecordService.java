/*
 * Runs a screen recording as a service, toggled by intents. When no muxer exists, handleIntent
 * reads size, bitrate, path and audio choices from the intent extras. It replaces any held
 * projection and starts a video encoder thread plus an optional audio encoder thread, all feeding
 * one muxer. It then starts the muxer and a one-second timer. A further intent while the muxer
 * exists stops the recording instead. Start and stop share one lock and the muxer, encoder, timer
 * and running state. A failed start reports status 1003 and tears everything down, and a
 * projection stopped from outside reports 1006.
 */
package com.rallaria.pandora.srp.media.record;

import recorder.core.sdk.service.RecordService;

import app.core.AppContext;

import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import media.encode.AudioSource;
import media.encode.AudioEncoder;
import media.encode.RecordMuxer;
import media.encode.SystemAudioRecorder;
import sdk.core.record.media.codec.encoder.VideoEncoder;
import media.encode.WwiseAudioRecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ScreenRecordService extends RecordService {
    /**
     * Replaced on every start and cleared by stopRecording.
     */
    public MediaProjection mediaProjection;
    public MediaProjectionManager projectionManager;
    /**
     * Kept so it can be unregistered before the projection is stopped, which keeps teardown from
     * reporting 1006.
     */
    public MediaProjection.Callback mediaProjectionCallback;

    /**
     * Set when a projection is obtained; the onStop callback ignores stops within 500 ms of this
     * time.
     */
    public long lastStartTime = 0L;
    /**
     * Fallback for missing int extras, so a missing result code or size arrives as 0.
     */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Used when Android creates the service; projectionManager is then set in onCreate.
     */
    public ScreenRecordService() {
    }

    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v("PSR ScreenRecordService", "ScreenRecordService start");
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }


    @Override
    public void initCapture() {

    }

    @Override
    public void onCaptureReady() {
        // The lock keeps stopRecording from clearing the muxer during this call.
        synchronized (lock) {
            if (muxer != null)
                muxer.pause();
        }
    }

    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (muxer != null)
                muxer.resume();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        synchronized (lock) {
            String reason = "";
            // The notification is shown only when the app targets above API 28 and the device runs
            // API 34 or later.
            if (AppContext.getTargetSdkVersion() > Build.VERSION_CODES.P) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    showNotification();
                }
            }
            // The static muxer acts as the toggle: null starts a recording, and non-null stops the
            // current one.
            if ((RecordService.muxer == null)) {
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", DEFAULT_VALUE);
                String path = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                //码率
                int videoBitrate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", DEFAULT_VALUE);
                //VIDEO_WIDTH
                int videoWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", DEFAULT_VALUE);
                //VIDEO_HEIGHT
                int videoHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", DEFAULT_VALUE);
                // Both default to 1; the Wwise recorder needs both values to be 2.
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);

                //录制视频类型
                videoType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logEncodeParams(videoBitrate, videoWidth, videoHeight, path);

                try {
                    // Cleared first so that any exit before the end of the try, including the
                    // early return on a null projection, reaches the finally block. There it
                    // reports 1003 and stops.
                    running = false;
                    if (mediaProjection != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectionCallback != null) {
                            // Unregistering before stop keeps the old projection's onStop from
                            // reporting an interruption.
                            mediaProjection.unregisterCallback(mediaProjectionCallback);
                            mediaProjectionCallback = null;
                        }
                        mediaProjection.stop();
                        mediaProjection = null;
                        LogUtil.i("PSR ScreenRecordService", "mProjection is closed!");
                    }
                    // The start intent itself is passed as the permission data, alongside the
                    // result code from its extras.
                    mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
                    lastStartTime = System.currentTimeMillis();
                    if (mediaProjection == null) {
                        // Returns with running false, so finally reports 1003 with an empty reason
                        // and calls stopRecording.
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectionCallback == null) {
                        mediaProjectionCallback = new MediaProjection.Callback() {
                            @Override
                            public void onStop() {
                                super.onStop();
                                // Example: a stop 300 ms after start is ignored, while one 2000 ms
                                // after start reports 1006.
                                long elapsedTime = System.currentTimeMillis() - ScreenRecordService.this.lastStartTime;
                                if (listener != null && (elapsedTime > 500L)) {
                                    listener.onRecordStatus(2, 1006, "interrupted by other recorder");
                                }
                            }
                        };
                        mediaProjection.registerCallback(mediaProjectionCallback, null);
                    }

                    DisplayMetrics metrics = AppContext.getContext().getResources().getDisplayMetrics();
                    LogUtil.v("PSR ScreenRecordService", "startRecording:");
                    // Created before the encoders because both write into it.
                    muxer = new RecordMuxer(path, projectionCallback);
                    (videoEncoder = new VideoEncoder(muxer, captureListener, mediaProjection, videoWidth, videoHeight, metrics.densityDpi,
                            videoBitrate)).startThread("GR-ScreenEncoder");

                    AudioSource audioCapture = null;
                    // Wwise is chosen first when supported and requested. Otherwise the system
                    // recorder is used if setting 100027 (default true) allows it. If neither
                    // applies, there is no audio.
                    if (RecordSettings.instance.isSupportGameInnerMusic() && audioSource == 2 && audioEngineType == 2) {
                        audioCapture = new WwiseAudioRecorder();
                        LogUtil.i("PSR ScreenRecordService", "use wwise audio recorder");
                    }
                    if (ParamCache.getBoolean(100027, true) && audioCapture == null) {
                        audioCapture = new SystemAudioRecorder();
                    }

                    // A failed prepare releases the source and reports an audio failure, but video
                    // recording still goes ahead.
                    if ((audioCapture != null) && audioCapture.prepare()) {
                        new AudioEncoder(muxer, captureListener, audioCapture).startThread("GR-AudioEncoder");
                    } else {
                        if (audioCapture != null) {
                            audioCapture.stop();
                            audioCapture.release();
                        }
                        this.captureListener.onAudioRecordFail();
                    }

                    // The muxer is prepared and started only after both encoder threads are
                    // running.
                    muxer.prepare();
                    muxer.start();

                    // The timer ticks every second after a 1 s delay and the task cancels itself
                    // once the tick count reaches configValue / 1000, e.g. 30000 gives 30 ticks;
                    // it does not end the recording.
                    elapsedSeconds = 0;
                    timer = new Timer();
                    // stops itself once the configured duration (in ms) has passed
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Example: a configValue of 500 gives 500 / 1000 = 0, so the task
                            // cancels itself on the first tick.
                            int count = ++elapsedSeconds;
                            if (count >= configValue / 1000) {
                                cancel();
                            }
                        }
                    }, 1000L, 1000L);
                    // Set only after every step succeeded; this is what spares the finally block's
                    // teardown.
                    running = true;
                } catch (IOException e) {
                    reason = e.getMessage();
                    LogUtil.e("PSR ScreenRecordService", "startScreenRecord:", e);
                } catch (Exception err) {
                    reason = err.getMessage();
                    LogUtil.e("PSR ScreenRecordService", "mMediaProjection stop fail:" + err.getMessage());
                } catch (Throwable t) {
                    // Catching Throwable sends errors through the same 1003 report and teardown as
                    // exceptions.
                    reason = t.getMessage();
                } finally {
                    // Any unfinished start is undone here while the lock is still held.
                    if (!running) {
                        if (listener != null)
                            listener.onRecordStatus(1, 1003, reason);
                        stopRecording();
                    }
                }
            } else {
                // A start intent that arrives while recording ends the recording rather than
                // starting a second one.
                stopRecording();
            }
        }
    }

    @Override
    public void stopRecording() {
        // Holds the same lock as handleIntent so a stop cannot interleave with a start; the
        // callback is removed first, then the muxer released, the projection stopped, then the
        // timer cancelled.
        synchronized (lock) {
            // Unregistering first keeps mediaProjection.stop below from triggering the 1006
            // interruption report.
            if (mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mediaProjectionCallback != null) {
                mediaProjection.unregisterCallback(mediaProjectionCallback);
                mediaProjectionCallback = null;
            }

            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }

            if (videoEncoder != null) {
                videoEncoder = null;
            }
            // The timer is cancelled and cleared so the next start creates a fresh one.
            if( null != timer ) {
                timer.cancel();
                timer = null;
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service's own context supplies the manager when the no-arg constructor was used.
        projectionManager = (MediaProjectionManager) this.getSystemService(MEDIA_PROJECTION_SERVICE);
    }


}
