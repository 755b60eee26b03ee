/*
 * Handles a record intent as a toggle: with no muxer it starts a recording, otherwise it stops the
 * current one. Starting reads size, bit rate, path and audio choices from the intent extras,
 * builds the muxer and video encoder, and picks an audio recorder. It then starts the muxer and a
 * one-second timer, and sets running only once all of that has finished. Capture callbacks forward
 * frames to the video encoder or pause and resume the muxer, and stopRecording releases the muxer
 * and the timer, each under the RecordService lock.
 */
package media.encode;

import recorder.core.sdk.service.RecordService;
import recorder.core.sdk.service.RecordService.RecordServiceCallback;

import android.content.Intent;

import com.rallaria.pandora.srp.util.log.LogUtil;

import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RenderTextureRecordService extends RecordService {
    @Override
    public void handleIntent(Intent intent) {
        synchronized (lock) {
            if (muxer == null) {
                String errorString = "";
                // Missing numeric extras fall back to 0 for bit rate and size, 1 for both audio
                // extras and -1 for videoType.
                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                final int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                final int videoFormatWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                final int videoFormatHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                final int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                final int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                videoType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);

                logEncodeParams(videoBitRate, videoFormatWidth, videoFormatHeight, videoFilePath);

                try {
                    // running stays false until the last start step; the finally block uses it to
                    // detect a failure anywhere along the way.
                    running = false;
                    muxer = new RecordMuxer(videoFilePath, projectionCallback);
                    videoEncoder = new RenderTextureEncoder(
                        muxer, captureListener,
                        videoFormatWidth, videoFormatHeight, videoBitRate);
                    videoEncoder.startThread("GR-RenderTextureEncoder");

                    AudioSource audioCapture = null;
                    // WwiseAudioRecorder is chosen only when the settings allow in-game music and
                    // both audio extras equal 2. Otherwise the system recorder is used if
                    // ParamCache flag 100027 is on (default true); with that flag off there is no
                    // audio source at all.
                    if (RecordSettings.instance.isSupportGameInnerMusic()
                        && audioSource == 2
                        && audioEngineType == 2) {
                        audioCapture = new WwiseAudioRecorder();
                        LogUtil.i("PSR RenderTextureRecordService", "use wwise audio recorder");
                    }

                    if (ParamCache.getBoolean(100027, true) && audioCapture == null) {
                        audioCapture = new SystemAudioRecorder();
                    }

                    // If audio cannot be prepared, recording continues video-only after onAudioRecordFail.
                    if (audioCapture != null && audioCapture.prepare()) {
                        new AudioEncoder(muxer, captureListener, audioCapture)
                            .startThread("GR-AudioEncoder");
                    } else {
                        if (audioCapture != null) {
                            audioCapture.release();
                            audioCapture.stop();
                        }
                        captureListener.onAudioRecordFail();
                    }

                    muxer.prepare();
                    muxer.start();
                    elapsedSeconds = 0;
                    // elapsedSeconds counts seconds since start. The task cancels itself once
                    // elapsedSeconds reaches configValue / 1000, for example after 60 ticks for
                    // 60000. It does not stop the recording.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            RecordService.elapsedSeconds += 1;
                            if (RecordService.elapsedSeconds >= configValue / 1000) {
                                cancel();
                            }
                        }
                    }, 1000, 1000);
                    // Reached only if nothing above threw. The timer is already running by now,
                    // and on failure stopRecording cancels it.
                    running = true;
                } catch (IOException e) {
                    errorString = e.getMessage();
                    LogUtil.e("PSR RenderTextureRecordService", "startRenderTextureRecord:", e);
                } catch (Exception e) {
                    errorString = e.getMessage();
                    LogUtil.e("PSR RenderTextureRecordService", "startRenderTextureRecord:", e);
                } catch (Throwable thr) {
                    // Catching Throwable means even an Error leaves running false; it is not
                    // logged, and only its message is reported.
                    errorString = thr.getMessage();
                } finally {
                    // Any failure reports status 1003 with the caught message, which may be empty
                    // or null, then tears down whatever was built so far.
                    if (!running) {
                        if (RecordService.listener != null) {
                            RecordService.listener.onRecordStatus(1, 1003, errorString);
                        }
                        stopRecording();
                    }
                }
            } else {
                // An intent that arrives while a muxer exists stops the recording instead of
                // starting another one.
                stopRecording();
            }
        }
    }

    /**
     * Each capture callback hands the frame step to the video encoder's blitFrame; before a
     * recording starts, or after stopRecording clears the encoder, it does nothing.
     */
    @Override
    public void initCapture() {
        if (videoEncoder != null) {
            videoEncoder.blitFrame();
        }
    }

    /**
     * Pauses the current recording's muxer, if any; onCaptureError below resumes it. Both do
     * nothing when no muxer exists.
     */
    @Override
    public void onCaptureReady() {
        synchronized (RecordService.lock) {
            if (muxer != null) {
                muxer.pause();
            }
        }
    }

    @Override
    public void onCaptureError() {
        synchronized (RecordService.lock) {
            if (muxer != null) {
                muxer.resume();
            }
        }
    }

    /**
     * Each step checks for null first, so repeated calls, or a call with nothing started, change
     * nothing. A call made while handleIntent already holds the same monitor re-enters it without
     * blocking, because Java monitors are reentrant.
     */
    @Override
    public void stopRecording() {
        synchronized (RecordService.lock) {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            if (videoEncoder != null) {
                videoEncoder = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
