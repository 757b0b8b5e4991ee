/*
 * Rewrites Wink's DeploymentConfiguration at load time so each configuration can carry a
 * WinkServletIdentity and report applications to WinkHelper. process imports packages first so the
 * Javassist source strings can use short names, then adds the interface, field and accessors, and
 * only then patches addApplication, whose inserted code calls the getter added just before.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrDeploymentConfiguration;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DeploymentConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist resolves unqualified names in source strings against imported packages, so these
    // must be imported before any make or insertBefore call compiles.
    cp.importPackage("javax.servlet");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.apache.wink.server.internal");
    cp.importPackage("org.zeroturnaround.jrebel.wink");

    implementJrDeploymentConfiguration(cp, ctClass);
    patchAddApplicationMethod(cp, ctClass);
  }

  private void implementJrDeploymentConfiguration(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The interface lets servlet code cast a created configuration and call
    // jrSetWinkServletIdentity on it.
    ctClass.addInterface(cp.get(JrDeploymentConfiguration.class.getName()));
    // Stays null until jrSetWinkServletIdentity is called on this instance.
    ctClass.addField(CtField.make("private WinkServletIdentity jrWinkServletIdentity;", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        // Set the WinkServletIdentity instance
        "public void jrSetWinkServletIdentity(WinkServletIdentity identity) {" +
        "  this.jrWinkServletIdentity = identity;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        // Obtain the WinkServletIdentity instance
        "public WinkServletIdentity jrGetWinkServletIdentity() {" +
        "   return jrWinkServletIdentity;" +
        "}", ctClass));
  }

  private void patchAddApplicationMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Matches only the exact (Application, boolean) overload; if it is absent getDeclaredMethod
    // throws NotFoundException and the class is not patched.
    CtClass[] params = cp.get(new String[] {"javax.ws.rs.core.Application", "boolean"});
    CtMethod m = ctClass.getDeclaredMethod("addApplication", params);
    // $1 is the Application and $2 the boolean; when $2 is true nothing is registered, and if the
    // identity was never set, null is passed to WinkHelper.
    m.insertBefore(
        // register the application with this servlet identity when the flag is false
        "if (!$2) {" +
            "  WinkHelper.addApplication(jrGetWinkServletIdentity(), $1);" +
            "}");
  }

}
