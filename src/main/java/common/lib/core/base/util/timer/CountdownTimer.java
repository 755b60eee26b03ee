package common.lib.core.base.util.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Repeating timer: after delayMs it ticks every intervalMs on its own thread until the callback
 * returns false or the timer is cancelled.
 */
public class CountdownTimer {
  public boolean finished;
  private final Timer timer = new Timer("CountdownTimer", true);
  private int ticks;

  public static CountdownTimer schedule(long intervalMs, long delayMs, final TimerCallback callback) {
    final CountdownTimer countdown = new CountdownTimer();
    countdown.timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (!callback.onTick(new TimerEvent(countdown, countdown.ticks++))) {
          CountdownTimer.cancel(countdown);
        }
      }
    }, delayMs, intervalMs);
    return countdown;
  }

  public static void cancel(CountdownTimer countdown) {
    if (countdown == null) {
      return;
    }
    synchronized (countdown) {
      countdown.finished = true;
    }
    countdown.timer.cancel();
  }
}
