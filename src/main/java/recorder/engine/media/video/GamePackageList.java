/*
 * Holds a shared, mutable static list of game package identifiers, seeded with one entry when the
 * class loads.
 */
package recorder.engine.media.video;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class GamePackageList {

  public static ArrayList<String> gamePackages = new ArrayList<String>();
  private static LinkedBlockingQueue<String> mBlockingQueue = new LinkedBlockingQueue<String>();

  static {
    gamePackages.add("codm");
  }

}
