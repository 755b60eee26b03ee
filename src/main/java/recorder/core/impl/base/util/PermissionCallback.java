package recorder.core.impl.base.util;

/**
 * Result of a runtime permission request.
 */
public interface PermissionCallback {
  void onResult(String permission, boolean granted);
}
