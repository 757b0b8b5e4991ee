// Stand-in for the host agent's SDK: where plug-ins register bytecode processors by class name,
// for every class loader or for one loader and those that delegate to it.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class Integration {

  private final Map<String, JavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<String, JavassistClassBytecodeProcessor>();
  private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<String, ClassLoader>();

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader loader, String className, JavassistClassBytecodeProcessor processor) {
    loaders.put(className, loader);
    processors.put(className, processor);
  }

  /** The processor registered for a class of that name defined by that loader, or null. */
  public JavassistClassBytecodeProcessor getProcessor(ClassLoader loader, String className) {
    JavassistClassBytecodeProcessor processor = processors.get(className);
    ClassLoader scope = loaders.get(className);
    for (ClassLoader l = loader; scope != null; l = l.getParent()) {
      if (l == scope) {
        break;
      }
      if (l == null) {
        return null;
      }
    }
    return processor;
  }

  /** The directories on a URLClassLoader's class path, or null for other loaders. */
  public URL[] getRebelURLs(ClassLoader loader) {
    if (!(loader instanceof URLClassLoader)) {
      return null;
    }
    List<URL> dirs = new ArrayList<URL>();
    for (URL url : ((URLClassLoader) loader).getURLs()) {
      File file = ResourceUtils.getFile(url);
      if (file.isDirectory()) {
        dirs.add(url);
      }
    }
    return dirs.toArray(new URL[0]);
  }
}
