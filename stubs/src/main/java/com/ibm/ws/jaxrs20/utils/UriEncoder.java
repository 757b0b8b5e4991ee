// Stand-in for Liberty's URI encoder: percent-encodes what may not stand in a URI path.
package com.ibm.ws.jaxrs20.utils;

import java.nio.charset.Charset;

public class UriEncoder {

  private static final String PATH_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~!$&'()*+,;=:@/";

  /** encodePercent: whether a '%' is encoded too, or kept as the start of an escape. */
  public static String encodePath(String path, boolean encodePercent) {
    StringBuilder result = new StringBuilder();
    for (byte b : path.getBytes(Charset.forName("UTF-8"))) {
      char c = (char) (b & 0xff);
      if (PATH_CHARS.indexOf(c) >= 0 || (c == '%' && !encodePercent)) {
        result.append(c);
      }
      else {
        result.append('%').append(String.format("%02X", b & 0xff));
      }
    }
    return result.toString();
  }
}
