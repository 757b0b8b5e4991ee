// Stand-in for the host agent's SDK: the host makes each web application's ServletContext one.
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
