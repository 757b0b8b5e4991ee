// Stand-in for the host agent's SDK: watches the files a filter accepts under a directory; a
// file added, removed or changed since the last look is a change.
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class DirWatcher implements Watcher {

  private final File root;
  private final FileFilter filter;
  private Map<String, Long> snapshot;

  private DirWatcher(File root, FileFilter filter) {
    this.root = root;
    this.filter = filter;
    this.snapshot = scan(root, new HashMap<String, Long>());
  }

  public static DirWatcher make(File root, FileFilter filter) {
    return new DirWatcher(root, filter);
  }

  public synchronized boolean hasChanged() {
    Map<String, Long> now = scan(root, new HashMap<String, Long>());
    boolean changed = !now.equals(snapshot);
    snapshot = now;
    return changed;
  }

  private Map<String, Long> scan(File dir, Map<String, Long> found) {
    File[] files = dir.listFiles();
    for (File file : files == null ? new File[0] : files) {
      if (file.isDirectory()) {
        scan(file, found);
      }
      else if (filter.accept(file)) {
        found.put(file.getPath(), file.lastModified());
      }
    }
    return found;
  }
}
