package recorder.engine.media.video.event;

import android.os.Handler;
import android.os.Looper;

/**
 * The recorder's event bus. Events may be posted from any thread; listeners get them on the main
 * thread, in posting order. Registering the same listener twice delivers once.
 */
public final class MessageBus {
  public static final EventDispatcher dispatcher = new EventDispatcher();
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void post(EventSource source, int what, Event.EventRank rank, Object[] params) {
    Event event = new Event();
    event.source = source;
    event.what = what;
    event.rank = rank;
    event.params = params;
    mainHandler.post(new EventDispatchTask(dispatcher, event));
  }

  public static void register(EventListener listener, String source, int... whats) {
    for (int what : whats) {
      dispatcher.subscriptions.addIfAbsent(new EventDispatcher.Subscription(listener, source, what));
    }
  }

  public static void unregister(EventListener listener, EventSource source, int... whats) {
    for (int what : whats) {
      dispatcher.subscriptions.remove(new EventDispatcher.Subscription(listener, source.name, what));
    }
  }
}
