/*
 * Wraps a dispatcher and one event as a Runnable, so the event is dispatched later on whichever
 * thread runs the task.
 */
package recorder.engine.media.video.event;

public final class EventDispatchTask implements Runnable {

  public final EventDispatcher dispatcher;
  public final Event event;

  public EventDispatchTask(final EventDispatcher dispatcher, final Event event) {
    this.dispatcher = dispatcher;
    this.event = event;
  }

  @Override
  public void run() {
    this.dispatcher.dispatch(this.event);
  }
}
