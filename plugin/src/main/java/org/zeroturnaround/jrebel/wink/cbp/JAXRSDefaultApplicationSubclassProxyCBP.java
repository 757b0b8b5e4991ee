/*
 * Rewrites JAXRSDefaultApplicationSubclassProxy at load time so it exposes the Application given
 * to its (Application, Set) constructor and lets JRebel add newly found classes to its own classes
 * set. A marker field makes a second pass return early. When the class declares a service method,
 * that method calls checkAndReload first.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import java.util.Set;

import org.apache.wink.server.internal.JrApplication;
import org.apache.wink.server.internal.JrIBMRestClassesContainer;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXRSDefaultApplicationSubclassProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Adding the marker throws DuplicateMemberException on a second pass, which returns before
      // the logger and methods would be added twice.
      ctClass.addField(CtField.make("private boolean __processed;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");

    // The logger is added before implementContainerInterface, because the updateScannedClasses
    // body it compiles refers to jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");", ctClass));

    implementJrApplication(cp, ctClass);
    implementContainerInterface(cp, ctClass);
  }

  private void implementJrApplication(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("javax.ws.rs.core");
    ctClass.addInterface(cp.get(JrApplication.class.getName()));

    ctClass.addField(CtField.make("private Application __application;", ctClass));

    // keep a reference to the Application passed to the (Application, Set) constructor
    CtConstructor constructor = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.ws.rs.core.Application", Set.class.getName()}));
    // Runs after the constructor body, so __application stays null for instances built by any
    // other constructor.
    constructor.insertAfter("__application = $1;");

    ctClass.addMethod(CtNewMethod.make(
        // Retrieve the wrapped application instance
        "public Application jrGetWrappedApplication() {" +
            "  return __application;" +
            "}", ctClass));

    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "service");
    if (m != null) {
      // Only inserted when service is declared on this class itself.
      m.insertBefore("checkAndReload();");
    }
  }

  private void implementContainerInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrIBMRestClassesContainer.class.getName()));
    // The body compiles only if the class has a field named classes. It merges the same way as the
    // servlet version: with classes {X} and updatedClasses {X, Y}, it logs and classes becomes {X,
    // Y}; nothing is removed, and a null classes is skipped.
    ctClass.addMethod(CtNewMethod.make(
        // allows jr to update the classes kept here
        "public void updateScannedClasses(Set updatedClasses) {" +
            "  if (classes != null && !classes.containsAll(updatedClasses)) {" +
            "    jrLogger.info(\"Classes changed new: {} old: {}\", updatedClasses, classes);" +
            "    classes.addAll(updatedClasses);" +
            "  }" +
            "}", ctClass));
  }

}
