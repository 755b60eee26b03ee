/*
 * Hashes bytes with the named MessageDigest algorithm into lower-case hex.
 */
package recorder.core.impl.base.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

  /**
   * The digest of data in lower-case hex.
   */
  public static String digest(byte[] data, String algorithm) throws NoSuchAlgorithmException {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
      // Each byte becomes 0 to 255 and exactly two digits: -1 gives ff.
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }
}
