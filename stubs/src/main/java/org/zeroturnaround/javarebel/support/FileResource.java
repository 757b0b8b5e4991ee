// Stand-in for the host agent's SDK: a file as a resource.
package org.zeroturnaround.javarebel.support;

import java.io.File;

import org.zeroturnaround.javarebel.Resource;

public class FileResource implements Resource {

  private final File file;

  public FileResource(File file) {
    this.file = file;
  }

  public long lastModified() {
    return file.lastModified();
  }

  public String toString() {
    return file.getPath();
  }
}
