// Stand-in for the host agent's SDK: several watchers as one; each is asked every time.
package org.zeroturnaround.javarebel.watcher;

import java.util.ArrayList;
import java.util.List;

public class MultiWatcher implements Watcher {

  private final List<Watcher> watchers;

  private MultiWatcher(List<? extends Watcher> watchers) {
    this.watchers = new ArrayList<Watcher>(watchers);
  }

  public static MultiWatcher make(List<? extends Watcher> watchers) {
    return new MultiWatcher(watchers);
  }

  public boolean hasChanged() {
    boolean changed = false;
    for (Watcher watcher : watchers) {
      changed |= watcher.hasChanged();
    }
    return changed;
  }
}
