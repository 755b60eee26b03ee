/*
 * Holds the parameters of one video edit job and fills them from a JSON object. The constructor
 * sets the mode, the source path and an empty destination, then parseJson overrides fields found
 * in the JSON. A mode of -1 keeps the constructor's paths. A given destination that does not exist
 * yet is created as an empty file, together with any missing parent folders. Any parse failure is
 * logged, and fields set before it keep their new values.
 */
package recorder.engine.media.video;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import recorder.engine.media.video.model.TimeRange;

public class VideoEditInfo {

  public String destVideo;
  public String srcVideo;
  public float speed;
  public TimeRange[] timeStamps;
  public String bgmFilePath;
  public int mode;
  public boolean cover;

  public VideoEditInfo(int mode, String srcVideo) {
    this.srcVideo = srcVideo;
    this.mode = mode;
    this.destVideo = "";
  }

  public void parseJson(JSONObject jsonObject) {
    try {
      // A missing cover key means true; otherwise only a value of 1 gives true, so 0 or 2 give
      // false.
      cover =
          !jsonObject.has("cover") || jsonObject.getLong("cover") == 1;
      if (jsonObject.has("speed")) {
        speed = (float) jsonObject.getDouble("speed");
      }
      if (jsonObject.has("bgmFilePath")) {
        bgmFilePath = jsonObject.getString("bgmFilePath");
      }
      if (jsonObject.has("header")) {
        jsonObject.getString("header");
      }
      if (jsonObject.has("tail")) {
        jsonObject.getString("tail");
      }
      if (mode != -1 && jsonObject.has("srcVideo")) {
        srcVideo = jsonObject.getString("srcVideo");
      }
      if (mode != -1 && jsonObject.has("destVideo")) {
        destVideo = jsonObject.getString("destVideo");

        if (destVideo != null && !destVideo.isEmpty()) {
          try {
            File file = new File(destVideo);
            if (!file.exists()) {
              File parentFile = file.getParentFile();
              // A bare file name has no parent folder, so no file is created for it.
              if (parentFile != null) {
                if (!parentFile.exists()) {
                  parentFile.mkdirs();
                }
                file.createNewFile();
              }
            }
          } catch (Exception e) {
            LogUtil.e("PSR VideoEditInfo", e.getMessage());
          }
        }

      }
      // The timestamps key is required: when it is absent, getJSONArray throws, the outer catch
      // logs it and timeStamps keeps its earlier value.
      JSONArray jsonArray = jsonObject.getJSONArray("timestamps");
      timeStamps = new TimeRange[jsonArray.length()];
      for (int i = 0; i < jsonArray.length(); i++) {
        timeStamps[i] = new TimeRange(0L, 0L);
        timeStamps[i].start =
            jsonArray.getJSONObject(i).getLong("start");
        timeStamps[i].end = jsonArray.getJSONObject(i).getLong("end");
      }

    } catch (Exception e) {
      LogUtil.e("PSR VideoEditInfo", e.getMessage());
    }

  }
}
