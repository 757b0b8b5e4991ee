// Stand-in for the host agent's SDK: the reloader. The stand-in agent does not redefine classes;
// it tells a class's listeners when its class file has become newer than when first seen.
package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class Reloader {

  private static final int EVENT_RELOADED = 1;

  private final Map<Class<?>, Long> lastModified = new WeakHashMap<Class<?>, Long>();
  private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();

  /** Tells the class's listeners when its class file changed since last seen; true if so. */
  public boolean checkAndReload(Class<?> klass) {
    List<ClassEventListener> toNotify;
    synchronized (this) {
      Long seen = lastModified.get(klass);
      long now = classFileTime(klass);
      if (seen == null) {
        lastModified.put(klass, now);
      }
      if (seen == null || seen.longValue() >= now) {
        return false;
      }
      lastModified.put(klass, now);
      toNotify = listeners.containsKey(klass) ? new ArrayList<ClassEventListener>(listeners.get(klass)) : new ArrayList<ClassEventListener>();
    }
    for (ClassEventListener listener : toNotify) {
      listener.onClassEvent(EVENT_RELOADED, klass);
    }
    return true;
  }

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    if (!lastModified.containsKey(klass)) {
      lastModified.put(klass, classFileTime(klass));
    }
    if (!listeners.containsKey(klass)) {
      listeners.put(klass, new ArrayList<ClassEventListener>());
    }
    listeners.get(klass).add(listener);
  }

  public void addClassReloadListener(Class<?>[] classes, ClassEventListener listener) {
    for (Class<?> klass : classes) {
      addClassReloadListener(klass, listener);
    }
  }

  public synchronized void removeClassReloadListener(ClassEventListener listener) {
    for (List<ClassEventListener> classListeners : listeners.values()) {
      classListeners.remove(listener);
    }
  }

  private static long classFileTime(Class<?> klass) {
    String name = klass.getName().replace('.', '/') + ".class";
    ClassLoader loader = klass.getClassLoader();
    URL url = loader == null ? ClassLoader.getSystemResource(name) : loader.getResource(name);
    return url == null ? 0 : ResourceUtil.asResource(url).lastModified();
  }
}
