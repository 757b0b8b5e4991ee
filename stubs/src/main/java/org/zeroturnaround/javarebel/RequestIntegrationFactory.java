// Stand-in for the host agent's SDK: keeps the request listeners, by priority, and runs them
// before each request (fireBeforeRequest is the host's own call).
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RequestIntegrationFactory {

  private static final RequestIntegrationFactory INSTANCE = new RequestIntegrationFactory();

  private final List<RequestListener> listeners = new ArrayList<RequestListener>();

  public static RequestIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public synchronized void addRequestListener(RequestListener listener) {
    listeners.add(listener);
    Collections.sort(listeners, new Comparator<RequestListener>() {
      public int compare(RequestListener a, RequestListener b) {
        return b.priority() - a.priority();
      }
    });
  }

  /** The host's call before it serves a request: higher priorities first. */
  public void fireBeforeRequest() {
    List<RequestListener> current;
    synchronized (this) {
      current = new ArrayList<RequestListener>(listeners);
    }
    for (RequestListener listener : current) {
      listener.beforeRequest();
    }
  }
}
