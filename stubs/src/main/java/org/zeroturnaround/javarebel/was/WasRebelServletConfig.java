// Stand-in for the host agent's SDK: the host makes WebSphere's servlet configs one, so that a
// servlet can be mapped anew.
package org.zeroturnaround.javarebel.was;

public interface WasRebelServletConfig {

  void rebelSetMapping(String pattern);
}
