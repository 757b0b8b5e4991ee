// Stand-in for the host agent's SDK: a resource and its last-modified time.
package org.zeroturnaround.javarebel;

public interface Resource {

  long lastModified();
}
