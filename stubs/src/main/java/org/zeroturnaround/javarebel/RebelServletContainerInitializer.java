// Stand-in for the host agent's SDK: a ServletContainerInitializer the host calls again when
// classes of its web application change.
package org.zeroturnaround.javarebel;

import java.util.Set;

public interface RebelServletContainerInitializer {

  void onReload(Set<Class<?>> classes, RebelServletContext ctx);
}
