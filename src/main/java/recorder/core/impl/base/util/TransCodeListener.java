package recorder.core.impl.base.util;

/**
 * Result of a transcode by the optional VideoUtilExt.
 */
public interface TransCodeListener {
  void onResult(int code, int extra, String msg);
}
