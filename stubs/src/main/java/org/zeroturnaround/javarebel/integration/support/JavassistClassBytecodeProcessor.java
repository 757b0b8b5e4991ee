// Stand-in for the host agent's SDK: runs a plug-in's javassist processing on a class's bytes.
// One ClassPool per class loader; a superclass that has a processor of its own is processed into
// that pool first, so generated code compiles against the members that processor adds.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.IntegrationFactory;

public abstract class JavassistClassBytecodeProcessor {

  private static final Map<ClassLoader, ClassPool> POOLS = new WeakHashMap<ClassLoader, ClassPool>();
  private static final Map<ClassPool, Set<String>> PROCESSED = new WeakHashMap<ClassPool, Set<String>>();

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String classname, byte[] bytecode) throws Exception {
    ClassPool cp = pool(cl);
    synchronized (cp) {
      if (!PROCESSED.get(cp).add(classname)) {
        return cp.get(classname).toBytecode();
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      processSuperclass(cp, cl, ctClass.getClassFile2().getSuperclass());
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    }
  }

  private static void processSuperclass(ClassPool cp, ClassLoader cl, String name) throws Exception {
    CtClass superclass = name == null ? null : cp.getOrNull(name);
    if (superclass == null) {
      return;
    }
    processSuperclass(cp, cl, superclass.getClassFile2().getSuperclass());
    JavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().getProcessor(cl, name);
    if (processor != null && PROCESSED.get(cp).add(name)) {
      processor.process(cp, cl, superclass);
    }
  }

  private static synchronized ClassPool pool(ClassLoader cl) {
    ClassPool cp = POOLS.get(cl);
    if (cp == null) {
      cp = new ClassPool(true);
      if (cl != null) {
        cp.insertClassPath(new LoaderClassPath(cl));
      }
      POOLS.put(cl, cp);
      PROCESSED.put(cp, new HashSet<String>());
    }
    return cp;
  }
}
