package recorder.core.sdk.service;

/**
 * The video encoder a RecordService drives: its thread, and the copy of each game frame.
 */
public interface RecordServiceCallback {

    /** Starts the encoder's thread under the given name. */
    void startThread(String name);

    /** Copies the frame the game just rendered; runs on the game's render thread. */
    void blitFrame();

    /** How capture and encoding report to their service. */
    interface CaptureListener {
        void onStartSuccess();

        void onOffscreenFail();

        void onCreateWindowSurfaceFail();

        void onCreateVirtualDisplayFail();

        void onAudioRecordFail();

        void onCreateVulkanDisplayFail();
    }
}
