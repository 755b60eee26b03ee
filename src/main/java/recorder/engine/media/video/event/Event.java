/*
 * Carries one event: a numeric type, its source, an untyped parameter object, a rank, and a
 * priority that starts at 0.
 */
package recorder.engine.media.video.event;

@SuppressWarnings("PublicInnerClass")
public final class Event {

  public enum EventRank {
    NORMAL,
    SYSTEM,
    CORE
  }

  public int what; // 事件类型编号
  public EventSource source; // 事件源
  public Object params; // 事件参数

  /**
   * 事件级别
   */
  public EventRank rank;
  /**
   * 事件优先级
   */
  public int priority = 0;

  @Override
  public String toString() {
    return "Event [what=" + what + ", source=" + source + ", params=" + params + ", eventRank=" + rank + "]";
  }
}
