// Stand-in for the host agent's SDK: runs around each request the host sees.
package org.zeroturnaround.javarebel;

public interface RequestListener {

  boolean rawRequest(Object context, Object request, Object response);

  void beforeRequest();

  void requestFinally();

  int priority();
}
