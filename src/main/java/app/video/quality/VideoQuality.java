/*
 * Works out the recording resolution for a quality level from the screen size and the H.264
 * encoder's limits. The constructor first records the type, then detectCodecLimits narrows
 * minMaxSupportWidth and minMaxSupportHeight from Integer.MAX_VALUE, and then the screen fields
 * are set. Only after that does createQuality read all four to pick a size, stepping down a level
 * whenever the result is too big. The final width and height are rounded down to multiples of
 * four.
 */
package app.video.quality;

import app.core.AppContext;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import app.system.util.DeviceUtils;

import recorder.engine.media.video.settings.ParamCache;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class VideoQuality {

  public int videoWidth;
  public int videoHeight;
  public int type;
  public int minMaxSupportWidth;
  public int minMaxSupportHeight;
  public int screenWidth;
  public int screenHeight;

  {
    // Integer.MAX_VALUE means no encoder limit; detectCodecLimits may leave it in place if it
    // throws before assigning.
    minMaxSupportWidth = Integer.MAX_VALUE;
    minMaxSupportHeight = Integer.MAX_VALUE;
  }

  public VideoQuality(int videoQuality) {
    Point screenSize = DeviceUtils.getScreenSize(AppContext.getContext());
    // the codec check reads the bitrate of this type
    type = videoQuality;
    detectCodecLimits(screenSize.x, screenSize.y);
    // These must be set before createQuality, which reads the fields rather than the Point.
    screenWidth = screenSize.x;
    screenHeight = screenSize.y;
    LogUtil.i("PSR VideoQuality", "mType:" + type + ",ScreenWidth:" + screenWidth + ",ScreenHeight:" + screenHeight);
    Point point = createQuality(videoQuality);

    // Shifting right then left by two clears the low two bits, e.g. 1918 becomes 1916.
    videoWidth = point.x >> 2 << 2;
    videoHeight = point.y >> 2 << 2;
  }

  public final Point createQuality(int qualityMode) {

    int size;
    switch (qualityMode) {
      case 1:
        size = ParamCache.getInt(101101, 540);
        break;
      case 2:
        size = ParamCache.getInt(101102, 720);
        break;
      case 3:
        size = ParamCache.getInt(101103, 1080);
        break;
      default:
        size = ParamCache.getInt(101100, 360);
        LogUtil.e("PSR VideoQuality", "Unexpected VideoQuality mType!");
        break;
    }

    int min = Math.min(screenWidth, screenHeight);
    int max = Math.max(screenWidth, screenHeight);

    int recordMode = ParamCache.getInt(100022, 2);
    // The long side keeps the screen's aspect ratio: on a 2400x1080 screen, level 2 gives
    // 2400*720/1080 = 1600, so the frame is 1600x720.
    int videoWidth = max * size / min;
    int videoHeight = size;
    // Record mode 1 swaps to a portrait frame; the default mode 2 keeps width as the long side.
    if(recordMode == 1) {
      int temp = videoWidth;
      videoWidth = videoHeight;
      videoHeight = temp;
    }

    Point result = new Point(videoWidth, videoHeight);
    LogUtil.d("PSR VideoQuality", "createQuality mType:" + qualityMode + ",width:" + result.x + ",height:" + result.y);
    // If the frame is too big for the encoder limits or the screen fields, it retries one level
    // lower, e.g. level 3 to 2. Level 0 or below uses the default size and returns its result even
    // when still too big.
    if (result.x > minMaxSupportWidth || result.y > minMaxSupportHeight || result.x > screenWidth || result.y > screenHeight) {
      int newQuality = qualityMode - 1;
      if (newQuality < 0) {
        LogUtil.e("PSR VideoQuality", "It's supposed to be landscape, but it looks like it's portrait,  maybe there's something wrong with the video！！！");
        return result;
      }

      return createQuality(newQuality);
    }
    return result;
  }

  public final void detectCodecLimits(int screenWidth, int screenHeight) {
    boolean useScreenMaxSize = ParamCache.getBoolean(100029, false);
    LogUtil.d("PSR VideoQuality", "USE_SCREEN_MAX_SIZE:" + useScreenMaxSize);
    // On API 21 and below, or when key 100029 is set, the screen size is the only limit.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP || useScreenMaxSize) {
      minMaxSupportWidth = screenWidth;
      minMaxSupportHeight = screenHeight;
    } else {
      MediaCodec codec = null;
      try {
        // The encoder is released in finally whichever branch runs, including on error.
        codec = MediaCodec.createEncoderByType("video/avc");

        boolean useTable = ParamCache.getBoolean(100028, true);
        // Key 100028, on by default, checks the screen size against a High profile, level 5.1
        // capability table instead of the device encoder's ranges.
        if (useTable) {
          MediaCodecInfo.CodecCapabilities codecCapabilities = MediaCodecInfo.CodecCapabilities.createFromProfileLevel("video/avc", MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
              MediaCodecInfo.CodecProfileLevel.AVCLevel51);
          minMaxSupportWidth = screenWidth;
          minMaxSupportHeight = screenHeight;

          if (codecCapabilities != null) {
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", screenWidth, screenHeight);
            int maxBitrate = BitrateConfig.getBitrate(type);
            int frameRate = ParamCache.getInt(100025, 30);

            videoFormat.setInteger("max-bitrate", maxBitrate);
            videoFormat.setInteger("frame-rate", frameRate);
            // When the screen size at this type's bitrate and frame rate is not supported, the
            // height becomes the table's largest for the screen width and the width scales to
            // match. For example, 1080x2400 with an upper height of 1920 gives 1080*1920/2400 =
            // 864, so 864x1920.
            if (!codecCapabilities.isFormatSupported(videoFormat)) {

              int maxSize = codecCapabilities.getVideoCapabilities().getSupportedHeightsFor(minMaxSupportWidth).getUpper();
              minMaxSupportWidth = minMaxSupportWidth * maxSize / minMaxSupportHeight;
              minMaxSupportHeight = maxSize;
              videoFormat.setInteger("width", minMaxSupportWidth);
              videoFormat.setInteger("height", minMaxSupportHeight);

            }
          }
        } else {
          // Otherwise each limit is clamped to the encoder's widest supported width and height;
          // the screen comparisons only log.
          MediaCodecInfo.CodecCapabilities codecCapabilities = codec.getCodecInfo().getCapabilitiesForType("video/avc");
          if (codecCapabilities != null) {
            MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
            int supportedWidth = videoCapabilities.getSupportedWidths().getUpper();
            int supportedHeight = videoCapabilities.getSupportedHeights().getUpper();
            if (supportedHeight < screenHeight) {
              LogUtil.e("PSR VideoQuality", "supportedHeights : " + supportedHeight + " and current device height : " + screenHeight);
            }

            if (supportedWidth < screenWidth) {
              LogUtil.e("PSR VideoQuality", "supportedWidths : " + supportedWidth + " and current device height : " + screenWidth);
            }

            if (minMaxSupportWidth > supportedWidth) {
              minMaxSupportWidth = supportedWidth;
            }

            if (minMaxSupportHeight > supportedHeight) {
              minMaxSupportHeight = supportedHeight;
            }
          }
        }
      } catch (Exception exception) {
        LogUtil.e("PSR VideoQuality", "getCodecVideoCapability err: " + exception);
      } finally {
        if (codec != null) {
          codec.release();
        }

      }

    }

    LogUtil.d("PSR VideoQuality", "mMinMaxSupportWidth = " + minMaxSupportWidth + ", mMinMaxSupportHeight = " + minMaxSupportHeight);
  }

  @Override
  public String toString() {
    return "VideoQuality{" +
        "mVideoWidth=" + videoWidth +
        ", mVideoHeight=" + videoHeight +
        ", mType=" + type +
        '}';
  }
}
