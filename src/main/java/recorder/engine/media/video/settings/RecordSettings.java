/*
 * Reads recorder configuration from a properties file in the app assets, loaded once on the first
 * lookup. The string getter triggers the load under double-checked locking. The typed getters
 * parse that string and fall back to a default when the value is missing or empty. If the asset
 * cannot be opened, the property set stays empty and each lookup returns its default.
 */
package recorder.engine.media.video.settings;

import app.core.AppContext;
import app.support.base.common.util.ConfigValueParser;

import android.content.Context;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class RecordSettings {
  public static final RecordSettings instance = new RecordSettings();

  /**
   * Declared volatile so that a thread which sees true also sees the properties assigned before
   * the flag was set.
   */
  volatile public boolean initialized;
  public Context context;
  public Properties properties;

  public int getFreeRecordMinDuration(int defaultValue) {
    String duration = getString("FreeRecordMinDuration");
    final Integer value = ConfigValueParser.parseInt(duration, defaultValue);
    // A parsed value of zero or less is replaced by defaultValue; for example "0" or "-5" returns
    // defaultValue.
    return value > 0 ? value : defaultValue;
  }

  public String getString(final String key) {

    if (!this.initialized) {
      // When no context was assigned, the application-wide context is used.
      if (this.context == null) {
        this.context = AppContext.getContext();
      }

      synchronized (this) {
        if (!this.initialized) {
          loadProperties(this.context.getApplicationContext());
          this.initialized = true;
        }
      }
    }

    String value = null;
    if (properties != null) {
      value = properties.getProperty(key);

      if (value == null) {
        value = properties.getProperty(key);
        LogUtil.i("PSR DefaultSettings", "try read from assets debug config: [" + key + "=" + value + "]");
      }

      if (value == null) {
        // A missing key comes back as an empty string, which getBoolean treats as absent and
        // answers with its default.
        value = "";
      }

    }

    return value;
  }

  public final void loadProperties(Context context) {
    properties = new Properties();
    InputStream instream = null;
    try {
      try {
        // The stream is read as UTF-8 so that non-ASCII values load intact.
        instream = context.getAssets().open("record_config.cfg");
        InputStreamReader insReader = new InputStreamReader(instream, "UTF-8");
        properties.load(insReader);
      } catch (Exception e) {
        LogUtil.e("PSR DefaultSettings", "load asset properties failed: " + e);
        e.printStackTrace();
      }
    } finally {
      if (instream != null) {
        try {
          instream.close();
        } catch (Exception e) {
          LogUtil.e("PSR DefaultSettings", "load asset properties close failed: " + e);
        }
      }
    }
  }

  public boolean isEnableWaterMask(){
    return getBoolean("EnableWaterMask", true);
  }

  public boolean getBoolean(final String key, final boolean defValue) {
    final String value = getString(key);
    if (value == null || value.isEmpty()) {
      return defValue;
    }

    return ConfigValueParser.parseBoolean(value, defValue);
  }

  /**
   * 是否支持录像暂停和重开
   */
  public boolean isSupportRecordPauseAndRestart() {
    return getBoolean("IsSupportRecordPauseAndRestart", false);
  }

  /**
   * 是否支持游戏内音乐
   */
  public boolean isSupportGameInnerMusic() {
    return getBoolean("IsSupportGameInnerMusic", false);
  }

}
