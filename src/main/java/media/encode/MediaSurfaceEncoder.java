/*
 * Copies the game's rendered frames into a video encoder's input Surface through a second EGL
 * context. blitFrame runs on the game's GL thread. On its first eligible call it records the
 * game's current EGL display, context and surfaces, then creates an encoder context shared with
 * the game context and a window surface on the capture thread's Surface. Each later call blits the
 * game's framebuffer into that surface and rebinds the game's own surfaces. renderRunnable runs on
 * its own thread: it creates the SurfaceDataSource, drives it through handler messages and paces
 * frameAvailableSoon at frameRate. Both threads share paused, stopped, active and lock from the
 * base encoder.
 */
package media.encode;

import recorder.core.sdk.service.RecordService;
import recorder.core.sdk.service.RecordService.RecordServiceCallback;

import android.annotation.SuppressLint;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.log.LogUtil;

import recorder.engine.media.video.settings.ParamCache;

import java.io.IOException;

@SuppressLint("NewApi")
public class MediaSurfaceEncoder extends MediaVideoEncoderBase {
    /**
     * Game-side EGL handles, read from whatever is current on the calling thread in blitFrame.
     * They are rebound at the end of every blit so the game keeps drawing to its own surface, and
     * the render thread resets them to the no-object values when it exits.
     */
    public EGLContext gameContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface gameSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface gameReadSurface = EGL14.EGL_NO_SURFACE;
    public EGLDisplay gameDisplay = EGL14.EGL_NO_DISPLAY;

    /**
     * Encoder-side EGL objects, all created in blitFrame on the default display and destroyed
     * together by releaseEgl, which also puts them back to the no-object values.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLSurface blitSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Created lazily by renderRunnable. blitFrame does no setup until this source's thread has a
     * non-null surface, so frames arriving earlier are not captured.
     */
    public SurfaceDataSource dataSource;
    public EGLContext encoderContext = EGL14.EGL_NO_CONTEXT;

    /**
     * Set only together with encoderContext, after a context was created without an EGL error; the
     * blit surface is created with this config.
     */
    public EGLConfig eglConfig = null;
    /**
     * Size of the game's draw surface, queried once during setup; it is the source rectangle for
     * glBlitFramebuffer.
     */
    public int sourceWidth = 0;
    public int sourceHeight = 0;
    /**
     * Frame rate read from ParamCache with a default of 30; renderRunnable derives its wait
     * interval from it.
     */
    public final int frameRate = ParamCache.getInt(100025, 30);

    /**
     * The encoder input Surface returned by prepareEncoder, handed to SurfaceDataSource when that
     * is created.
     */
    public Surface inputSurface = null;

    // set once the blit surface setup has been attempted, whether it succeeded or not
    public boolean blitFailed = false;
    /**
     * Number of upcoming blitFrame calls to drop once a blit surface exists; onRecordStop sets it
     * to 5.
     */
    public int skipFrames = 0;
    /**
     * Set by resumeRecording so that the next active blitFrame checks whether the game's current
     * context and surface still match the captured ones.
     */
    public boolean resumePending = false;

    @Override
    public void blitFrame() {
        // Nothing is set up or drawn while paused or stopped; a pending resume check waits for the
        // next active call.
        if (paused || stopped) {
            return;
        }

        // After a resume the game may have recreated its EGL context or surface. If either differs
        // from what is current now, releaseEgl drops the encoder objects and clears blitFailed, so
        // the setup block below runs again against the new game state within this same call.
        if (resumePending) {
            resumePending = false;
            if (!gameContext.equals(EGL14.eglGetCurrentContext()) ||
                !gameSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                LogUtil.e("PSR MediaSurfaceEncoder", "check game eglContext");
                releaseEgl();
            }
        }

        // Setup needs the capture thread's surface and blitFailed still false. Every path through
        // the block ends with blitFailed set to true, so later calls go straight to the blit until
        // releaseEgl clears the flag.
        if (!blitFailed && dataSource != null && dataSource.thread != null
            && dataSource.thread.surface != null) {
            // These reads only work on the game's GL thread with its context current, which is why
            // the setup runs here and not on the render thread.
            gameContext = EGL14.eglGetCurrentContext();

            gameSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            gameReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            gameDisplay = EGL14.eglGetCurrentDisplay();
            // Each failure branch below reports the same way: it posts status 1003 through the
            // service, stops recording and notifies the static OnRecordListener if one is set.
            // blitSurface stays unset, so the blit step is skipped.
            if (gameContext == null
                || gameSurface == null
                || gameReadSurface == null
                || gameDisplay == null) {
                RecordServiceCallback callback = (RecordServiceCallback) listener;
                LogUtil.i("PSR RecordService", "onGetGameEGLSurfaceFail");
                RecordService.postStatus(callback.service, 1003, new Object[0]);
                callback.service.stopRecording();
                OnRecordListener recordListener = RecordService.listener;
                if (recordListener != null) {
                    recordListener.onRecordStatus(1, 1003, "");
                }
            } else {
                // Example: a 1920x1080 game surface gives sourceWidth 1920 and sourceHeight 1080,
                // which the blit later scales into the encoder's width and height.
                int[] surfaceWidth = new int[1];
                EGL14.eglQuerySurface(gameDisplay, gameSurface, EGL14.EGL_WIDTH, surfaceWidth, 0);
                sourceWidth = surfaceWidth[0];
                int[] surfaceHeight = new int[1];
                EGL14.eglQuerySurface(gameDisplay, gameSurface, EGL14.EGL_HEIGHT, surfaceHeight, 0);
                sourceHeight = surfaceHeight[0];

                // The encoder objects live on the default display, kept apart from gameDisplay;
                // the blit makes them current on this display and then switches back to
                // gameDisplay.
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (display == EGL14.EGL_NO_DISPLAY) {
                    RecordServiceCallback callback = (RecordServiceCallback) listener;
                    LogUtil.i("PSR RecordService", "onGetDefaultDisplay");
                    RecordService.postStatus(callback.service, 1003, new Object[0]);
                    callback.service.stopRecording();
                    OnRecordListener recordListener = RecordService.listener;
                    if (recordListener != null) {
                        recordListener.onRecordStatus(1, 1003, "");
                    }
                } else {
                    // eglInitialize writes the major version into version[0] and the minor version
                    // into version[1]; only its success is used here.
                    int[] version = new int[2];
                    if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                        RecordServiceCallback callback = (RecordServiceCallback) listener;
                        LogUtil.i("PSR RecordService", "onInitializeDisplayFail");
                        RecordService.postStatus(callback.service, 1003, new Object[0]);
                        callback.service.stopRecording();
                        OnRecordListener recordListener = RecordService.listener;
                        if (recordListener != null) {
                            recordListener.onRecordStatus(1, 1003, "");
                        }
                    } else {
                        // The chosen config is the one whose ID matches the game surface's config,
                        // so the blit surface's format lines up with the surface it reads from.
                        EGLConfig config = chooseEglConfig();

                        // The first attempt asks for a GLES 3 context, which the GLES30
                        // glBlitFramebuffer call below relies on; the game context is passed as
                        // the share context.
                        int[] contextAttr = new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 0x03,
                            EGL14.EGL_NONE
                        };
                        EGLContext context = null;
                        if (config != null) {
                            context = EGL14.eglCreateContext(
                                display, config, gameContext,
                                contextAttr, 0);

                            // Success is judged by eglGetError and not by the returned handle.
                            // eglConfig and encoderContext change only on success, so
                            // encoderContext keeps its earlier value otherwise.
                            if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                eglConfig = config;
                                encoderContext = context;
                            }
                        }

                        // fall back to a GLES 2 context
                        if (encoderContext == EGL14.EGL_NO_CONTEXT) {
                            contextAttr = new int[]{
                                EGL14.EGL_CONTEXT_CLIENT_VERSION, 0x02,
                                EGL14.EGL_NONE
                            };
                            config = chooseEglConfig();
                            if (config != null) {
                                context = EGL14.eglCreateContext(
                                    display, config, gameContext,
                                    contextAttr, 0);
                                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                                    eglConfig = config;
                                    encoderContext = context;
                                }
                            }
                        }
                        // Neither GLES version produced a context, so setup fails through the same
                        // 1003 reporting path.
                        if (encoderContext == EGL14.EGL_NO_CONTEXT) {
                            RecordServiceCallback callback = (RecordServiceCallback) listener;
                            LogUtil.i("PSR RecordService", "onCreateContextFail");
                            RecordService.postStatus(callback.service, 1003, new Object[0]);
                            callback.service.stopRecording();
                            OnRecordListener recordListener = RecordService.listener;
                            if (recordListener != null) {
                                recordListener.onRecordStatus(1, 1003, "");
                            }
                        } else {
                            try {
                                // No extra attributes are given: the window surface takes its size
                                // from the capture Surface and its format from eglConfig.
                                int[] surfaceAttr = new int[]{
                                    EGL14.EGL_NONE
                                };
                                // The window surface wraps the capture thread's Surface, so every
                                // buffer swapped into it reaches the data source.
                                blitSurface = EGL14.eglCreateWindowSurface(
                                    display, eglConfig,
                                    dataSource.thread == null ? null : dataSource.thread.surface,
                                    surfaceAttr, 0);

                                LogUtil.e("PSR MediaSurfaceEncoder", " BlitSurface Create Success ");
                            } catch (Exception ex) {
                                // If creation throws, no surface exists. The listener is told, and
                                // later calls return at the EGL_NO_SURFACE check.
                                blitSurface = EGL14.EGL_NO_SURFACE;
                                listener.onCreateWindowSurfaceFail();
                                blitFailed = true;
                            }
                        }
                    }
                }
            }
            // Marks the attempt finished whatever its outcome, so a failed setup is not retried on
            // every frame; only releaseEgl clears the flag.
            blitFailed = true;
        }

        // No blit surface means setup failed or has not run yet, and the frame is not captured.
        if (blitSurface == EGL14.EGL_NO_SURFACE)
            return;

        // Counts down the calls dropped after onRecordStop: with 5, the next five calls that reach
        // this point return without drawing.
        if (skipFrames > 0) {
            skipFrames -= 1;
            return;
        }

        // The draw target is blitSurface and the read source is the game's draw surface, both
        // under the encoder context. If binding fails the game's bindings were never changed, so
        // returning is enough.
        if (!EGL14.eglMakeCurrent(display, blitSurface, gameSurface, encoderContext)) {
            return;
        }

        // Clearing first leaves black, not stale content, in any area the blit does not cover.
        GLES30.glClearColor(0, 0, 0, 1);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // Copies the whole game surface into the whole encoder surface with nearest filtering. For
        // example, 1920x1080 into 1280x720 shrinks each axis by 1.5 and picks source pixels
        // without interpolation.
        GLES30.glBlitFramebuffer(0, 0, sourceWidth, sourceHeight,
            0, 0, width, height,
            GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
        // The swap queues the frame to the capture Surface. The game's own display, context and
        // surfaces are then made current again so its next draw calls go to its own window.
        EGL14.eglSwapBuffers(display, blitSurface);
        EGL14.eglMakeCurrent(gameDisplay, gameSurface, gameReadSurface, gameContext);
    }

    /**
     * Stores the encoder size and bit rate in the base class; no EGL or codec work happens until
     * startEncoding and blitFrame.
     */
    public MediaSurfaceEncoder(final RecordMuxer muxer, final CaptureListener listener,
                               final int width, final int height, final int bitRate) {
        super(muxer, listener, width, height, bitRate);
    }

    @Override
    public void onRecordStop() {
        super.onRecordStop();
        // Arms the frame skip that blitFrame counts down.
        skipFrames = 5;
    }

    @Override
    public void startEncoding() throws IOException {
        // Asks for an AVC encoder, with 30 as the fallback frame rate. prepareEncoder returns the
        // input Surface after configure, and the codec must then be started before frames can
        // flow.
        inputSurface = prepareEncoder("video/avc", 30);
        codec.start();
        // active must be true before the thread starts, or renderRunnable's outer loop exits at
        // once and goes straight to teardown.
        active = true;
        new Thread(renderRunnable, "GR-SurfaceCaptureThread").start();

    }

    @Override
    public void resumeRecording() {
        // The base class handles the resume itself; the flag only moves the EGL consistency check
        // to the next blitFrame on the game thread.
        super.resumeRecording();
        resumePending = true;
        LogUtil.e("PSR MediaSurfaceEncoder", " resumeRecording ");
    }

    /**
     * Each pass of the outer loop either waits while paused, or creates the data source once and
     * then ticks frameAvailableSoon about every 1000 / frameRate ms until stopped, paused or end
     * of stream. Once active turns false, the capture thread is shut down and the encoder EGL
     * objects are released.
     */
    public final Runnable renderRunnable = new Runnable() {
        @Override
        public void run() {
            while (active) {
                synchronized (lock) {
                    // While paused the thread blocks on lock until another thread notifies it,
                    // then rechecks from the top; an interrupt ends the thread.
                    if (active && !stopped && paused) {
                        try {
                            lock.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                if (active && !stopped && !paused) {
                    if (dataSource == null) {
                        // Created only on the first unpaused pass; the null check keeps later
                        // passes from starting a second capture thread.
                        dataSource = new SurfaceDataSource(
                            width, height, inputSurface, listener);
                        SurfaceDataSource.SurfaceDataThread thread = dataSource.thread;
                        if (thread != null) {
                            thread.start();
                            // wait until the capture thread is ready
                            synchronized (thread.lock) {
                                // Interrupts are swallowed and the wait resumes, so this returns
                                // only after the capture thread reports ready; its handler is used
                                // right after.
                                while (!thread.ready) {
                                    try {
                                        thread.lock.wait();
                                    } catch (final InterruptedException e) {
                                    }
                                }
                            }
                        }
                        LogUtil.d("PSR GetSurfaceData", "createVirtualDisplay");
                        Handler handler = dataSource.thread.getHandler();
                        // message 2: create the virtual display
                        handler.sendMessage(handler.obtainMessage(2));
                    }

                    // Integer division: 30 fps gives 33 ms and 60 gives 16. A frameRate of 0
                    // throws ArithmeticException here.
                    int duration = 1000 / frameRate;
                    while (active && !stopped && !paused && !endOfStream) {
                        // The wait releases lock, so another thread can notify it early. Either
                        // way frameAvailableSoon runs after each wait, and any exception,
                        // including an interrupt, ends the ticking.
                        synchronized (lock) {
                            try {
                                lock.wait(duration);
                                frameAvailableSoon();
                            } catch (final Exception e) {
                                break;
                            }
                        }
                    }
                    // One more frameAvailableSoon call after leaving the loop, whichever condition
                    // ended it.
                    frameAvailableSoon();
                    // Only a stop sends the release message; a pause keeps the data source and its
                    // display for the next pass.
                    if (stopped) {
                        LogUtil.d("PSR GetSurfaceData", "release");
                        Handler handler = dataSource.thread.getHandler();
                        // message 3: release the virtual display
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            }
            // After the outer loop the capture thread is told to shut down and is joined, so it
            // has finished before EGL is released.
            if (dataSource != null) {
                LogUtil.d("PSR GetSurfaceData", "shutdown");
                Handler handler = dataSource.thread.getHandler();
                // message 4: shut the capture thread down
                handler.sendMessage(handler.obtainMessage(4));
                try {
                    dataSource.thread.join();
                } catch (final InterruptedException e) {
                    LogUtil.w("PSR GetSurfaceData", "Encoder thread join() was interrupted", e);
                }
            }
            // Clearing the game handles makes a later setup read fresh ones; releaseEgl then frees
            // the encoder objects and clears blitFailed.
            gameContext = EGL14.EGL_NO_CONTEXT;
            gameSurface = EGL14.EGL_NO_SURFACE;
            gameReadSurface = EGL14.EGL_NO_SURFACE;
            gameDisplay = EGL14.EGL_NO_DISPLAY;
            releaseEgl();
        }
    };

    /**
     * Destroys the context and the blit surface only when a display was obtained, then terminates
     * that display. The finally block resets every encoder-side field and blitFailed even if an
     * EGL call throws, which is what lets blitFrame set up again.
     */
    public void releaseEgl() {
        try {
            if (display != EGL14.EGL_NO_DISPLAY) {
                if (encoderContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, encoderContext);
                }
                if (blitSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, blitSurface);
                }
                EGL14.eglTerminate(display);
            }
        } catch (Exception ex) {
            LogUtil.e("PSR MediaSurfaceEncoder", ex.getMessage());
        } finally {
            blitSurface = EGL14.EGL_NO_SURFACE;
            encoderContext = EGL14.EGL_NO_CONTEXT;
            display = EGL14.EGL_NO_DISPLAY;
            eglConfig = null;
            blitFailed = false;
        }
    }

    // picks the config that matches the game's draw surface
    public final EGLConfig chooseEglConfig() {
        // Needs gameDisplay and gameSurface already read and display initialized. It reads the
        // config ID of the game's draw surface, then asks the encoder display for exactly that ID
        // into a one-slot array; null is returned when eglChooseConfig reports failure.
        final int[] configId = new int[1];
        EGL14.eglQuerySurface(
            gameDisplay, gameSurface,
            EGL14.EGL_CONFIG_ID, configId, 0);
        final int[] configAttr = {
            EGL14.EGL_CONFIG_ID, configId[0],
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];

        if (!EGL14.eglChooseConfig(
            display, configAttr, 0,
            configs, 0, configs.length, numConfigs, 0)) {
            return null;
        }
        return configs[0];
    }
}
