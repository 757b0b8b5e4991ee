/*
 * Rewrites the bytecode of the class so that, inside onApplicationInit and after each
 * injectContextApplication call, it builds a WinkServletIdentity from the servlet context. It then
 * registers the injected application with WinkHelper under that identity and creates a class
 * reload listener for it.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LibertyJaxRsServerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings below use short type names.
    classPool.importPackage("org.zeroturnaround.jrebel.wink.WinkHelper");
    classPool.importPackage("org.apache.wink.server.internal");
    // Holds the identity as long as the bean lives: WinkHelper keys its state weakly on it.
    ctClass.addField(CtField.make("private WinkServletIdentity jrWinkServletIdentity;", ctClass));
    // getDeclaredMethod throws if the class lacks onApplicationInit, so process fails.
    CtMethod ctMethod = ctClass.getDeclaredMethod("onApplicationInit");
    ctMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("injectContextApplication")) {
          // $proceed($$) keeps the original call and its result. $1 is that call's first argument.
          // The identity is assigned before the two helper calls that read it.
          m.replace("$_ = $proceed($$);" + 
              "jrWinkServletIdentity = new WinkServletIdentity(servletConfig.getServletContext(), null);" +
              "WinkHelper.addApplication(jrWinkServletIdentity, $1);" + 
              "WinkHelper.createClassReloadListener(jrWinkServletIdentity);");
        }
      }
    });
  }
}
