/*
 * Uses Javassist to turn the web endpoint class into a JrJaxRsWebEndpoint by adding a logger,
 * state fields and methods. It then appends to the first declared constructor the creation of a
 * WinkEndpoint for the instance. jrRescan first refreshes the application path and then the
 * provider and path class names, and isReloaded reports and clears whether a rescan happened. The
 * wlp flag selects the source text compiled for the web app config lookup, the class scan and the
 * constructor hook.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrJaxRsWebEndpoint;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;

/**
 * Enhances the JaxRsWebEndpointImpl so that the application path and the
 * endpoint classes are rescanned on reload.
 */
public class JaxRsWebEndpointImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    cp.importPackage("org.apache.wink.server.internal");
    cp.importPackage("com.ibm.ws.container.service.annotations");
    cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
    cp.importPackage("com.ibm.wsspi.anno.targets");
    cp.importPackage("com.ibm.ws.jaxrs20.endpoint");
    cp.importPackage("com.ibm.wsspi.webcontainer.webapp");

    // True when the jaxRsModuleMetaData field's type has a no-argument getModuleContainer; this
    // fixes the generated code for the class.
    boolean wlp = JavassistUtil.hasMethodOnField(ctClass, "jaxRsModuleMetaData", "getModuleContainer", new String[0]);

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Apache-Wink\");", ctClass));

    if (!wlp) {
      // Without wlp, holds the constructor's second argument, which is used to look up the web app
      // config.
      ctClass.addField(CtField.make("private JaxRsPublisherContext jaxRsPublisherContext;", ctClass));
    }
    ctClass.addField(CtField.make("private WinkEndpoint jrWinkEndpoint;", ctClass));
    ctClass.addField(CtField.make("private boolean jrIsReloaded = false;", ctClass));

    ctClass.addInterface(cp.get(JrJaxRsWebEndpoint.class.getName()));

    // Reloads the application class and computes its application path. Only when that differs from
    // the stored path, it writes the private appPath field by reflection, updates the endpoint
    // address and remaps the servlet config. Exceptions are logged, not rethrown, so jrRescan
    // continues to the class rescan.
    ctClass.addMethod(CtNewMethod.make(
        "private void _reloadApplicationPath(String _id) {" +
        "  try {" +
        "    Class _klass = super.jaxRsModuleMetaData.getAppContextClassLoader().loadClass(super.endpointInfo.getAppClassName());" +
        "    String oldPath = super.endpointInfo.getAppPath();" +
        "    String newPath = org.zeroturnaround.jrebel.wink.WinkHelper.getApplicationPathValue(_klass, com.ibm.ws.jaxrs20.utils.UriEncoder.class);" +
        "    if (!MiscUtil.objectEquals(oldPath, newPath)) {" +
        "      Class _kl = super.endpointInfo.getClass();" +
        "      Field f = _kl.getDeclaredField(\"appPath\");" +
        "      f.setAccessible(true);" +
        "      f.set(super.endpointInfo, newPath);" +
        "      setEndpointInfoAddress(newPath);" +

        "      IServletConfig sconfig = (IServletConfig)super.servletConfig;" +
        "      if (sconfig == null) {" +
               (wlp
        ?      "        WebAppConfig webAppConfig = (WebAppConfig)super.jaxRsModuleMetaData.getModuleContainer().adapt(WebAppConfig.class);"
        :      "        WebAppConfig webAppConfig = (WebAppConfig)jaxRsPublisherContext.getAttribute(\"webAppConfig\", WebAppConfig.class);"
               ) +
        "        sconfig = webAppConfig.getServletInfo(endpointInfo.getServletName());" +
        "      }" +

        "      ((" + WasRebelServletConfig.class.getName() + ") sconfig).rebelSetMapping(newPath);" +
        "      jrLogger.info(\"reloaded @ApplicationPath: \" + oldPath + \" -> \" + newPath + \" in '\" + _id + \"'\");" +
        "    }" +
        "  } catch (Exception ex) {" +
        "     jrLogger.error(ex);" +
        "   }" +
        "}", ctClass));

    // With wlp, @Path classes from the container's annotation targets are added to the names.
    // Otherwise the endpoint info rescans through the scanner attached in the constructor. Both
    // paths only add names. The stop watch stops in finally.
    ctClass.addMethod(CtNewMethod.make(
        "private void _rescanPathClasses(String _id) {" +
        "  StopWatch sw = jrLogger.createStopWatch(\"JaxRsWebEndpointImpl#rescan\");" +
        "  try {" +
        "    jrLogger.info(_id + \" rescanning for endpoints...\");" +

           (wlp
        ? "    AnnotationTargets_Targets scanner = ((WebAnnotations)super.jaxRsModuleMetaData.getModuleContainer().adapt(WebAnnotations.class)).getAnnotationTargets();" +
          "    Set classes = scanner.getAnnotatedClasses(\"javax.ws.rs.Path\", AnnotationTargets_Targets.POLICY_SEED);" +
          "    super.endpointInfo.getProviderAndPathClassNames().addAll(classes);"
        : "    ((JrEndpoint)super.endpointInfo).rescan();"
           ) +

        "  } catch (Exception e) {" +
        "    jrLogger.error(_id + \" Rescanning failed\", e);" +
        "  } finally {" +
        "    sw.stop();" +
        "     if (jrLogger.isTraceEnabled()) {" +
        "      jrLogger.trace(_id + \" latest endpoints after rescan: \" + new HashSet(super.endpointInfo.getProviderAndPathClassNames()));" +
        "    } else {" +
        "      jrLogger.info(_id + \" rescanning finished.\");" +
        "    }" +
        "  }" +
        "}", ctClass));
    // The id joins this instance's identity with the servlet name and tags both steps' log lines.
    // jrIsReloaded is set even after a logged failure, since both steps catch their exceptions.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRescan() {" +
        "  String _id = MiscUtil.identityToString($0) + \"=\" + super.endpointInfo.getServletName();" +

        "  _reloadApplicationPath(_id);" +
        "  _rescanPathClasses(_id);" +

        "  jrIsReloaded = true;" +
        "}", ctClass));

    // Read-and-clear: the first call after jrRescan returns true, and later calls return false
    // until the next rescan.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isReloaded() {" +
        "  boolean r = jrIsReloaded;" +
        "  jrIsReloaded = false;" +
        "  return r;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public ClassLoader jrGetAppContextClassLoader() {" +
        "  return super.jaxRsModuleMetaData.getAppContextClassLoader();" +
        "}", ctClass));

    // If this source does not compile, jrGetModuleRoots returns an empty set, which makes
    // WinkEndpoint fall back to the class loader's rebel URLs.
    try {
        ctClass.addMethod(CtNewMethod.make(
            "public Collection jrGetModuleRoots() {" +
            "  return super.jaxRsModuleMetaData.getModuleInfo().getContainer().getURLs();" +
            "}", ctClass));
    } catch (CannotCompileException e) {
        ctClass.addMethod(CtNewMethod.make(
            "public Collection jrGetModuleRoots() {" +
            "  return Collections.EMPTY_SET;" +
            "}", ctClass));
    }
    ctClass.addMethod(CtNewMethod.make(
        "public String jrGetAppClassName() {" +
        "  return super.endpointInfo.getAppClassName();" +
        "}", ctClass));

    // Appended after the constructor body, so the fields the constructor assigns are set when
    // WinkEndpoint calls back into the jrGet methods. Without wlp, $2 is stored as the publisher
    // context, and the new WinkEndpoint becomes the endpoint info's scanner; that cast relies on
    // EndpointInfoCBP having processed the endpoint info class.
    ctClass.getDeclaredConstructors()[0].insertAfter(
        "jrWinkEndpoint = new WinkEndpoint(this);" + 
        (!wlp ? "this.jaxRsPublisherContext = $2; ((JrEndpoint)endpointInfo).setScanner(jrWinkEndpoint);" : "")
    );

  }

}
