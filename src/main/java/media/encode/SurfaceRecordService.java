/*
 * Records the screen through a surface: handleIntent either starts a recording from the Intent
 * extras or, when one is running, stops it. A start builds a RecordMuxer and a MediaSurfaceEncoder
 * thread. It adds an AudioEncoder thread only when an audio source prepares, then starts the muxer
 * and a once-a-second timer. Start, pause, resume and stop all hold the inherited lock while
 * touching the muxer, encoder and timer.
 */
package media.encode;

import android.annotation.SuppressLint;
import android.content.Intent;

import recorder.core.sdk.service.RecordService;
import recorder.core.sdk.service.RecordService.RecordServiceCallback;
import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

//surface录屏
@SuppressLint("NewApi")
public class SurfaceRecordService extends RecordService {
    public SurfaceRecordService() {
        LogUtil.v("PSR SurfaceRecordService", "SurfaceRecordService start");
    }

    @Override
    public void handleIntent(Intent intent) {
        // These locals keep their defaults if the start path is skipped.
        String filePath = null;
        int audioSource = 1;
        int audioEngine = 1;
        synchronized (lock) {
            String msg = "";
            if (muxer == null) {
                filePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int bitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int width = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int height = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                audioEngine = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                videoType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logEncodeParams(bitRate, width, height, filePath);
                try {
                    // running stays false until every step has succeeded. The finally block uses
                    // it to report code 1003 with the exception message and to tear down whatever
                    // was built.
                    running = false;
                    LogUtil.v("PSR SurfaceRecordService", "startRecording");
                    muxer = new RecordMuxer(filePath, projectionCallback);
                    AudioSource audioCapture = null;
                    videoEncoder = new MediaSurfaceEncoder(muxer, captureListener, width, height, bitRate);
                    videoEncoder.startThread("GR-SurfaceEncoder");
                    RecordSettings settings = RecordSettings.instance;
                    // WwiseAudioRecorder is chosen only when in-game music is supported and both
                    // audio extras are 2. Otherwise SystemAudioRecorder is used if cached flag
                    // 100027, which defaults to true, allows it.
                    if (settings.isSupportGameInnerMusic()
                            && 2 == audioSource
                            && 2 == audioEngine) {
                        audioCapture = new WwiseAudioRecorder();
                        LogUtil.i("PSR SurfaceRecordService", "use wwise audio recorder");
                    }
                    boolean enableRecordAudio = ParamCache.getBoolean(100027, true);
                    if (enableRecordAudio && null == audioCapture) {
                        audioCapture = new SystemAudioRecorder();
                    }

                    // Without a prepared audio source the recording goes on as video only, after
                    // onAudioRecordFail is sent. SystemAudioRecorder.prepare returns false
                    // whenever in-game music is supported.
                    if (audioCapture == null || !audioCapture.prepare()) {
                        if (audioCapture != null) {
                            audioCapture.stop();
                            audioCapture.release();
                        }
                        captureListener.onAudioRecordFail();
                    } else {
                        AudioEncoder audioEncoder = new AudioEncoder(muxer, captureListener, audioCapture);
                        audioEncoder.startThread("GR-AudioEncoder");
                    }
                    muxer.prepare();
                    muxer.start();
                    // elapsedSeconds counts whole seconds; the first tick comes after 1 s. Integer
                    // division means configValue 60000 cancels after 60 ticks, 1500 after 1, and
                    // anything under 1000 on the first tick.
                    elapsedSeconds = 0;
                    timer = new Timer();
                    // counts elapsed seconds until configValue / 1000 is reached
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            elapsedSeconds++;
                            if (elapsedSeconds >= configValue / 1000) {
                                cancel();
                            }
                        }
                    }, 1000, 1000);
                    // Set just before returning: the finally block still runs but skips the
                    // teardown.
                    running = true;
                    return;
                } catch (IOException ioex) {
                    msg = ioex.getMessage();
                    LogUtil.e("PSR SurfaceRecordService", "startSurfaceRecord:", ioex);
                } catch (Exception ex) {
                    msg = ex.getMessage();
                    LogUtil.e("PSR SurfaceRecordService", "startSurfaceRecord stop fail:" + ex.getMessage());
                } catch (Throwable t) {
                    msg = t.getMessage();
                } finally {
                    if (!running) {
                        if (listener != null) {
                            listener.onRecordStatus(1, 1003, msg);
                        }
                        stopRecording();
                    }
                }
                // Reached only after a failed start. Returning keeps control away from the stop
                // call below, which the finally block already made.
                return;
            }
            // a recording is already running: stop it
            stopRecording();
        }
    }

    @Override
    public void initCapture() {
        // Draws the current frame into the encoder; it does nothing before a start or after
        // stopRecording.
        if (videoEncoder != null) {
            videoEncoder.blitFrame();
        }
    }

    @Override
    public void onCaptureReady() {
        // onCaptureReady pauses and onCaptureError resumes the muxer, and both do nothing when no
        // recording exists.
        synchronized (lock) {
            if (muxer != null) {
                muxer.pause();
            }
        }
    }

    @Override
    public void onCaptureError() {
        synchronized (lock) {
            if (muxer != null) {
                muxer.resume();
            }
        }
    }

    @Override
    public void stopRecording() {
        synchronized (lock) {
            // Each step skips a field that is already null, so repeated calls change nothing more;
            // the encoder reference is only dropped here.
            if (null != muxer) {
                muxer.release();
                muxer = null;
            }
            if (null != videoEncoder) {
                videoEncoder = null;
            }
            if (null != timer) {
                timer.cancel();
                timer = null;
            }
        }
    }
}
