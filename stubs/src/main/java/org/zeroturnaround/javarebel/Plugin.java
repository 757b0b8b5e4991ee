// Stand-in for the host agent's SDK: the plug-in entry point that the agent loads.
package org.zeroturnaround.javarebel;

public interface Plugin {

  boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs);

  void preinit();
}
