// Stand-in for the host agent's SDK: listeners held weakly, passing calls on while they live.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RequestListener;

public class WeakUtil {

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener target = ref.get();
        if (target != null) {
          target.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static RequestListener weak(RequestListener listener) {
    final WeakReference<RequestListener> ref = new WeakReference<RequestListener>(listener);
    final int priority = listener.priority();
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) {
        RequestListener target = ref.get();
        return target != null && target.rawRequest(context, request, response);
      }

      public void beforeRequest() {
        RequestListener target = ref.get();
        if (target != null) {
          target.beforeRequest();
        }
      }

      public void requestFinally() {
        RequestListener target = ref.get();
        if (target != null) {
          target.requestFinally();
        }
      }

      public int priority() {
        return priority;
      }
    };
  }
}
