// Stand-in for the host agent's SDK: one class directory named in a rebel.xml.
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {

  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }
}
