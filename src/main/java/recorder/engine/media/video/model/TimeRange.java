package recorder.engine.media.video.model;

/**
 * A cut range of a video in milliseconds; the native VideoCutMerge reads start and end.
 */
public class TimeRange {
  public long start;
  public long end;

  public TimeRange(long start, long end) {
    this.start = start;
    this.end = end;
  }

  @Override
  public String toString() {
    return "TimeRange{start=" + start + ", end=" + end + "}";
  }
}
