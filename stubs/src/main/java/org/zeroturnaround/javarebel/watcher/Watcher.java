// Stand-in for the host agent's SDK: something that tells whether it changed since last asked.
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {

  boolean hasChanged();
}
