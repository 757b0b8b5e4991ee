// Stand-in for the host agent's SDK: hands out the reloader.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {

  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
