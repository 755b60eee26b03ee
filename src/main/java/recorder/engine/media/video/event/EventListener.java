/*
 * Declares a callback that receives an event when one is delivered.
 */
package recorder.engine.media.video.event;

public interface EventListener {

  void onEvent(final Event event);
}
