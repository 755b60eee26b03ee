package media.encode;

/**
 * Base of the video sources that render into an encoder's input surface.
 */
public abstract class VideoSource {
}
