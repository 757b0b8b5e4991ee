// Stand-in for the host agent's SDK: calls a one-argument method by name, declared on the
// object's class or a superclass, whatever its access. Fixed arity: generated code calls it.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;

public class ReflectionUtil {

  public static Object invoke(Object target, String methodName, Object arg) throws Exception {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method method : c.getDeclaredMethods()) {
        if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
          method.setAccessible(true);
          return method.invoke(target, arg);
        }
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
  }
}
