// Stand-in for the host agent's SDK: watches one resource's last-modified time.
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {

  private final Resource resource;
  private long lastModified;

  public MonitoredResource(Resource resource) {
    this.resource = resource;
    this.lastModified = resource.lastModified();
  }

  /** True once after each change of the resource's last-modified time. */
  public synchronized boolean modified() {
    long now = resource.lastModified();
    if (now == lastModified) {
      return false;
    }
    lastModified = now;
    return true;
  }

  public String toString() {
    return String.valueOf(resource);
  }
}
