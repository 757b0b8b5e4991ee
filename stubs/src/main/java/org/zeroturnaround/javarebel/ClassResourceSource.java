// Stand-in for the host agent's SDK: finds class files as resources.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {

  /** The class file of the named class, or null where there is none. */
  Resource getClassResource(String className);
}
