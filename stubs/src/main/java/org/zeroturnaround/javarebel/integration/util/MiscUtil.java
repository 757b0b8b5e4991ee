// Stand-in for the host agent's SDK: small object helpers.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static boolean objectEquals(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
