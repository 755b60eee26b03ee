/*
 * Carries the firing timer and its zero-based tick count to the callback.
 */
package common.lib.core.base.util.timer;

/**
 * One tick of a CountdownTimer.
 */
public class TimerEvent {
  public final CountdownTimer timer;
  public final int tick;

  public TimerEvent(CountdownTimer timer, int tick) {
    this.timer = timer;
    this.tick = tick;
  }
}
