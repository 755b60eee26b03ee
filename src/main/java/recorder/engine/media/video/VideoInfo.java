/*
 * Describes a finished video and turns it into a JSONObject. toJson writes the scalar fields and,
 * when trueTimeStamps is set, the true and original timestamp ranges as two arrays paired by
 * index. Errors are logged, and whatever was written before them is returned.
 */
package recorder.engine.media.video;

import com.rallaria.pandora.srp.util.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import recorder.engine.media.video.model.TimeRange;

public class VideoInfo {

  public int type; // 类型

  public String localVideoPath; // 本地视频路径

  public String md5; // md5

  public String cover; // 封面地址

  public double duration; // 时长

  public long size; // 大小

  public int videoWidth; // 视频分辨率 w

  public int videoHeight; // 视频分辨率 h

  public TimeRange[] trueTimeStamps; // 音视频时间戳

  public TimeRange[] originalTimeStamps; // 音视频时间戳

  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("type", type);
      json.put("albumVideoPath", null);
      json.put("localVideoPath", localVideoPath);
      json.put("md5", md5);
      json.put("cover", cover);
      json.put("duration", duration);
      json.put("size", size);
      json.put("videoWidth", videoWidth);
      json.put("videoHeight", videoHeight);

      JSONArray trueJsontimestamps = new JSONArray();
      JSONArray originalJsonTimestamps = new JSONArray();

      // Both arrays are written only when trueTimeStamps is non-null, and the loop runs over its
      // length. An index is skipped unless both arrays hold a range there, so the two output
      // arrays stay the same length and aligned. For example, three ranges with index 1 null in
      // either array give two entries in each output array.
      if (trueTimeStamps != null) {
        for (int i = 0; i < trueTimeStamps.length; i++) {
          if (trueTimeStamps[i] != null
              && originalTimeStamps[i] != null) {
            TimeRange timeRange = trueTimeStamps[i];
            JSONObject jsonTimeRange1 = new JSONObject();
            jsonTimeRange1.put("start", timeRange.start);
            jsonTimeRange1.put("end", timeRange.end);
            trueJsontimestamps.put(jsonTimeRange1);

            TimeRange timeRangeOriginal =
                originalTimeStamps[i];
            JSONObject jsonTimeRange2 = new JSONObject();
            jsonTimeRange2.put("start", timeRangeOriginal.start);
            jsonTimeRange2.put("end", timeRangeOriginal.end);
            originalJsonTimestamps.put(jsonTimeRange2);
          }
        }

        json.put("trueTimeStamp", trueJsontimestamps);
        json.put("originalTimeStamp", originalJsonTimestamps);
      }

    } catch (Exception e) {
      LogUtil.e("VideoInfo", e.getMessage());
    }

    return json;
  }

}
