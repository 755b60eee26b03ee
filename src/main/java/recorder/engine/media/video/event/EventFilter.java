/*
 * Declares a predicate that decides whether a given event is accepted.
 */
package recorder.engine.media.video.event;

public interface EventFilter {

  boolean accept(final Event event);
}
