// Stand-in for the host agent's SDK: a URL as a resource. For a file URL its time is the file's;
// for a jar URL, the jar's.
package org.zeroturnaround.javarebel.integration.util;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileResource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class ResourceUtil {

  public static Resource asResource(URL url) {
    return new FileResource(ResourceUtils.getFile(url));
  }
}
