/*
 * Rewrites IBMRestServlet at load time when it directly extends Wink's RestServlet. It gives the
 * servlet a way to build a WinkServletIdentity, passes that identity to the deployment
 * configuration it creates, and, when a scannedClasses field exists, lets JRebel merge newly found
 * classes into it and reload before each service call. A marker field stops a second pass, and any
 * other superclass only logs a warning.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrIBMRestClassesContainer;
import org.apache.wink.server.internal.JrIBMRestServlet;
import org.apache.wink.server.internal.JrRestServlet;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class IBMRestServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger logger = LoggerFactory.getLogger("IBMRestServletCBP");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The marker is added first, so a repeat pass returns before any other member is added a
    // second time.
    try {
      // marker field, guards against processing the class twice
      ctClass.addField(CtField.make("private boolean __processed10;", ctClass));
    } catch (DuplicateMemberException e) {
      return;
    }

    // Only the direct superclass name is compared; a class further down a RestServlet hierarchy
    // takes the warning branch.
    if ("org.apache.wink.server.internal.servlet.RestServlet".equals(ctClass.getSuperclass().getName())) {
      // Added whether or not scannedClasses exists, so the servlet is always a JrRestServlet once
      // this branch runs.
      ctClass.addInterface(cp.get(JrRestServlet.class.getName()));
      cp.importPackage("java.util");
      cp.importPackage("com.ibm.ws.webcontainer.webapp");
      cp.importPackage("java.io");
      cp.importPackage("org.zeroturnaround.javarebel");
      cp.importPackage("org.apache.wink.server.internal");

      // updateScannedClasses uses this logger, so the field must exist before that method is
      // compiled.
      ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");", ctClass));

      // 1. build the identity of the servlet
      instrumentIdentityLogic(ctClass);
      // 2. implement the JrIBMRestServlet
      if (!JavassistUtil.hasDeclaredField(ctClass, "scannedClasses")) {
        // still mark the servlet as a JrIBMRestServlet
        ctClass.addInterface(cp.get(JrIBMRestServlet.class.getName()));
        logger.warn("No scannedClasses classes field found");
      } else {
        implementJrIBMRestServlet(cp, ctClass);
      }
    } else {
      logger.warn("could not patch IBMRestServlet");
    }
  }

  private void instrumentIdentityLogic(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Without a declared requestProcessAttribute field no identity method is added and
    // createDeploymentConfiguration is left as is.
    if (JavassistUtil.hasDeclaredField(ctClass, "requestProcessAttribute")) {
      ctClass.addMethod(CtNewMethod.make(
          // gather all the necessary information and get identity for this servlet
          "public WinkServletIdentity jrBuildWinkServletIdentity() {" +
              "  return new WinkServletIdentity(getServletContext(), this.requestProcessAttribute);" +
              "}",
          ctClass));

      if (JavassistUtil.hasDeclaredMethod(ctClass, "createDeploymentConfiguration")) {
        CtMethod m = ctClass.getDeclaredMethod("createDeploymentConfiguration");
        // $_ is the returned configuration; the instanceof check skips configurations that lack
        // the JrDeploymentConfiguration interface, so they get no identity.
        m.insertAfter(
            // make sure, the configuration knows about the servlet identity
            "if ($_ instanceof JrDeploymentConfiguration) {" +
                "  ((JrDeploymentConfiguration)$_).jrSetWinkServletIdentity(jrGetWinkServletIdentity());" +
                "}");
      }
    }
  }

  private void implementJrIBMRestServlet(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrIBMRestServlet.class.getName()));
    ctClass.addInterface(cp.get(JrIBMRestClassesContainer.class.getName()));
    // Only ever adds classes and never removes them. For example, with scannedClasses {A, B} and
    // classes {B, C}, it logs and scannedClasses becomes {A, B, C}; with classes {A} nothing
    // happens; a null scannedClasses is left untouched.
    ctClass.addMethod(CtNewMethod.make(
        // allows jr to update the scanned classes kept here
        "public void updateScannedClasses(Set classes) {" +
        "  if (scannedClasses != null && !scannedClasses.containsAll(classes)) {" +
        "    jrLogger.info(\"Classes changed new: {} old: {}\", classes, scannedClasses);" +
        "    scannedClasses.addAll(classes);" +
        "  }" +
        "}", ctClass));

    // The utility's result is null-checked here, so with no declared service method no reload hook
    // is inserted.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "service");
    if (m != null) {
      m.insertBefore(
          // make sure that any config update is reloaded before request is served
          "checkAndReload();");
    }
  }

}
