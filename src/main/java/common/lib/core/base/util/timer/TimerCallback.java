package common.lib.core.base.util.timer;

public interface TimerCallback {
  /**
   * Returning false ends the timer.
   */
  boolean onTick(TimerEvent event);
}
