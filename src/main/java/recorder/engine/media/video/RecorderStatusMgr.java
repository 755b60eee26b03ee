/*
 * Tracks one process-wide video recording state as a static int, which a caller can claim for
 * recording and later return to idle.
 */
package recorder.engine.media.video;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RecorderStatusMgr {

  public static final int RECORDER_VIDEO_STATUS_IDLE = 100;        // 空闲
  public static final int RECORDER_VIDEO_STATUS_RECORDING = 101;   // 录制中
  public static final int RECORDER_VIDEO_STATUS_ERROR = 103;      // 录制异常错误

  public static int videoStatus = RECORDER_VIDEO_STATUS_IDLE;

  /**
   * From idle (100) or error (103) it switches to recording (101) and returns true; while already
   * recording it returns false and leaves the state unchanged.
   */
  public static boolean startRecording() {
    LogUtil.d("PSR RecorderTypeMgr", "mCurVideoStatus " + videoStatus);
    if (videoStatus != RECORDER_VIDEO_STATUS_IDLE
        && videoStatus != RECORDER_VIDEO_STATUS_ERROR) {
      return false;
    }
    videoStatus = RECORDER_VIDEO_STATUS_RECORDING;

    return true;
  }

  public static boolean resetVideoStatus() {
    videoStatus = RECORDER_VIDEO_STATUS_IDLE;

    return true;
  }

}
