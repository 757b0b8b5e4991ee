// Stand-in for the host agent's own part: -javaagent:<stubs jar>=<plug-in class>. Loads the
// plug-in, calls checkDependencies and, when true, preinit, then runs the registered processors
// on each class as it loads.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class Agent {

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    final ClassLoader system = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) system.loadClass(pluginClass).newInstance();
    boolean enabled = plugin.checkDependencies(system, new ClassResourceSource() {
      public Resource getClassResource(String className) {
        URL url = system.getResource(className.replace('.', '/') + ".class");
        return url == null ? null : ResourceUtil.asResource(url);
      }
    });
    if (!enabled) {
      System.out.println("Plug-in " + pluginClass + " is not enabled: its dependencies were not found");
      return;
    }
    plugin.preinit();
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (className == null) {
          return null;
        }
        String name = className.replace('/', '.');
        JavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().getProcessor(loader, name);
        if (processor == null) {
          return null;
        }
        try {
          return processor.process(loader, name, bytes);
        }
        catch (Throwable t) {
          System.err.println("Processing " + name + " failed:");
          t.printStackTrace();
          return null;
        }
      }
    });
  }
}
