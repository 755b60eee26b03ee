/*
 * Keeps a copy-on-write list of subscriptions, each binding a listener to one event number of one
 * named source, and calls each matching listener for a dispatched event.
 */
package recorder.engine.media.video.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to the listeners registered for its source and number.
 */
public final class EventDispatcher {

  /** One listener for one event number of one source. */
  public static final class Subscription implements EventFilter {
    public final EventListener listener;
    public final String source;
    public final int what;

    public Subscription(EventListener listener, String source, int what) {
      this.listener = listener;
      this.source = source;
      this.what = what;
    }

    @Override
    public boolean accept(Event event) {
      // An event without a source never matches; sources are compared by name.
      return event.what == what && event.source != null && source.equals(event.source.name);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Subscription)) {
        return false;
      }
      Subscription other = (Subscription) obj;
      // Listeners compare by identity, so register and unregister find an equal subscription for
      // the same listener, source and number.
      return other.listener == listener && other.what == what && other.source.equals(source);
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(listener) * 31 + source.hashCode() * 7 + what;
    }
  }

  public final CopyOnWriteArrayList<Subscription> subscriptions = new CopyOnWriteArrayList<>();

  public void dispatch(Event event) {
    // Iterates a snapshot, so subscriptions may change during dispatch.
    for (Subscription subscription : subscriptions) {
      if (subscription.accept(event)) {
        subscription.listener.onEvent(event);
      }
    }
  }
}
