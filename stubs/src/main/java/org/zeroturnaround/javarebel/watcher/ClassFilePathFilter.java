// Stand-in for the host agent's SDK: accepts class files.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileFilter;

public class ClassFilePathFilter implements FileFilter {

  public static final ClassFilePathFilter INSTANCE = new ClassFilePathFilter();

  public boolean accept(File file) {
    return file.getName().endsWith(".class");
  }
}
