/*
 * Maps a quality type to an encoder bitrate in bits per second. Types 1 to 3 read a ParamCache
 * key, passing the parsed settings string as the default, and that string in turn defaults to 1.2,
 * 2.5 or 4 million; any other type gets 4,000,000.
 */
package app.video.quality;

import app.support.base.common.util.ConfigValueParser;

import recorder.engine.media.video.settings.ParamCache;
import recorder.engine.media.video.settings.RecordSettings;

public class BitrateConfig {

  public static int getBitrate(int qualityType) {
    int bitrate = 4000000;
    switch (qualityType) {
      case 1:
        bitrate = ParamCache.getInt(101201,
            ConfigValueParser.parseInt(RecordSettings.instance.getString("LowBitrate"), 1200000));
        break;

      case 2:
        bitrate = ParamCache.getInt(101202,
            ConfigValueParser.parseInt(RecordSettings.instance.getString("NormalBitrate"), 2500000));
        break;

      case 3:
        bitrate = ParamCache.getInt(101203,
            ConfigValueParser.parseInt(RecordSettings.instance.getString("HighestBitrate"), 4000000));
        break;
      default:
        break;
    }
    return bitrate;
  }
}
