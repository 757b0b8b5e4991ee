// Stand-in for the host agent's SDK: per-thread, nestable markers that host patches consult.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> DEPTHS = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String name) {
    DEPTHS.get().put(name, depth(name) + 1);
  }

  public static void exit(String name) {
    int depth = depth(name) - 1;
    if (depth > 0) {
      DEPTHS.get().put(name, depth);
    }
    else {
      DEPTHS.get().remove(name);
    }
  }

  private static int depth(String name) {
    Integer depth = DEPTHS.get().get(name);
    return depth == null ? 0 : depth;
  }
}
