// Stand-in for the host agent's SDK: javassist look-ups that answer false or null, not throw.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

public class JavassistUtil {

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField field : ctClass.getDeclaredFields()) {
      if (field.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        return method;
      }
    }
    return null;
  }

  /** Whether the type of the field, declared here or in a superclass, has that method. */
  public static boolean hasMethodOnField(CtClass ctClass, String fieldName, String methodName, String[] paramTypes) {
    try {
      for (CtMethod method : ctClass.getField(fieldName).getType().getMethods()) {
        CtClass[] types = method.getParameterTypes();
        boolean same = method.getName().equals(methodName) && types.length == paramTypes.length;
        for (int i = 0; same && i < types.length; i++) {
          same = types[i].getName().equals(paramTypes[i]);
        }
        if (same) {
          return true;
        }
      }
      return false;
    }
    catch (NotFoundException e) {
      return false;
    }
  }
}
