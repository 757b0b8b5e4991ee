// Stand-in for the host agent's SDK: hands out loggers.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final Logger ROOT = new Logger(null);

  public static Logger getInstance() {
    return ROOT;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
