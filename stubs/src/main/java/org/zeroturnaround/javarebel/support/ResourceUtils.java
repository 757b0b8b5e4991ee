// Stand-in for the host agent's SDK: the file behind a file: URL, or the jar of a jar: URL.
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class ResourceUtils {

  public static File getFile(URL url) {
    String spec = url.toString();
    if (spec.startsWith("jar:")) {
      spec = spec.substring(4, spec.contains("!/") ? spec.indexOf("!/") : spec.length());
    }
    try {
      return new File(new URI(spec));
    }
    catch (Exception e) {
      return new File(url.getPath());
    }
  }
}
