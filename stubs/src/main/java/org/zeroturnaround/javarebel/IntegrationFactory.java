// Stand-in for the host agent's SDK: hands out the integration registry.
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
