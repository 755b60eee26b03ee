package media.encode;

/**
 * The encoders' view of recorder.core.sdk.service.RecordServiceCallback, with its CaptureListener.
 */
public interface RecordServiceCallback extends recorder.core.sdk.service.RecordServiceCallback {
}
