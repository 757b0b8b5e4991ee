/*
 * Rewrites the servlet container initializer class with Javassist so that it can react when
 * application classes are reloaded. The class gets the RebelServletContainerInitializer interface
 * and an onReload method. It also gets a private copy of registerApplication, named
 * jrRegisterApplication, in which each IBMRestServlet that is created is wrapped in a
 * JrWinkServlet. That wrapper is added to the JrJaxRsServletRegistry under the Wink product
 * prefix. onReload later reads the same registry by servlet context to refresh scanned classes,
 * register new Application subclasses and move changed URL mappings. The generated code depends on
 * the shape of the target class, and helper methods smooth over the signature differences found in
 * the two methods it calls.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrIBMRestServlet;
import org.apache.wink.server.internal.JrRestServlet;
import org.apache.wink.server.internal.JrWinkServlet;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.RebelServletContainerInitializer;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;
import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServletRegistry;
import org.zeroturnaround.javarebel.was.WasRebelServletConfig;
import org.zeroturnaround.jrebel.wink.InitializerHelper;
import org.zeroturnaround.jrebel.wink.WinkPlugin;

public class JAXRSServletContainerInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Runs once per loaded class; each generated source string below is compiled against ctClass,
     * so a member it calls must already exist when that string is compiled.
     */
    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        try {
            // The __processed field marks a class that has been instrumented. If the field is
            // already there, adding it throws DuplicateMemberException and the method returns, so
            // the methods below are never added twice.
            ctClass.addField(CtField.make("private boolean __processed;", ctClass));
        } catch (DuplicateMemberException e) {
            return;
        }

        // These imports let the source strings below use simple names such as Map, ServletContext,
        // IServletContext, StopWatch and JrWinkServlet.
        cp.importPackage("java.util");
        cp.importPackage("javax.servlet");
        cp.importPackage("com.ibm.wsspi.webcontainer.webapp");
        cp.importPackage("com.ibm.wsspi.webcontainer.servlet");
        cp.importPackage("org.apache.wink.server.internal");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.jaxrs");
        cp.importPackage("com.ibm.websphere.jaxrs.server");
        cp.importPackage(JrWinkServlet.class.getName());
        cp.importPackage(JrRestServlet.class.getName());
        cp.importPackage(JrIBMRestServlet.class.getName());

        // add RebelServletContainerInitializer as additional interface
        ctClass.addInterface(cp.get(RebelServletContainerInitializer.class.getName()));

        // The class counts as the isIBMversion variant when it declares no
        // saveMetadataOnServletContext. Each branch adds
        // jrSaveMetadataOnServletContext(ServletContext), so onReload can make one call whatever
        // the signature is.
        boolean isIBMversion = !JavassistUtil.hasDeclaredMethod(ctClass, "saveMetadataOnServletContext");
        if (isIBMversion) {
            // the IBM version has no saveMetadataOnServletContext, so this is a no-op
            ctClass.addMethod(CtNewMethod.make("private void jrSaveMetadataOnServletContext(ServletContext servletContext) {}", ctClass));
        } else {
            // Taken only when saveMetadataOnServletContext exists. When it has three parameters,
            // the adapter passes false and null in front of the context.
            if (isWAS855OrOlder(ctClass)) {
                // older saveMetadataOnServletContext takes three parameters
                ctClass.addMethod(CtNewMethod.make("private void jrSaveMetadataOnServletContext(ServletContext servletContext) {"
                      + "  saveMetadataOnServletContext(false, null, servletContext);"
                      + "}",  ctClass));
            } else {
                // The one-argument form passes the context straight through.
                ctClass.addMethod(CtNewMethod.make("private void jrSaveMetadataOnServletContext(ServletContext servletContext) {"
                        + "  saveMetadataOnServletContext(servletContext);"
                        + "}",  ctClass));
            }
        }

        // True when registerApplication takes a fourth parameter of type boolean. In that case
        // onReload must supply that flag when it registers a new Application class.
        boolean was8502OrNewer = isWas855OrNewer(ctClass);
        if (was8502OrNewer) {
            // remembers the router flag passed to registerApplication per servlet context, weakly so
            // that an undeployed application's context is not kept
            ctClass.addField(CtField.make("private static final Map jrRouterInfoMap = Collections.synchronizedMap(new WeakHashMap());", ctClass));
            // Returns the flag last stored for this context. A context that registerApplication
            // has never seen gives false. The key is checked before unboxing, so a missing entry
            // never reaches booleanValue.
            ctClass.addMethod(CtNewMethod.make("private static boolean jrIsRouter(ServletContext servletContext) {"
                  + "  if (jrRouterInfoMap.containsKey(servletContext)) {"
                  + "    return ((Boolean)jrRouterInfoMap.get(servletContext)).booleanValue();"
                  + "  }  "
                  + "  return false; " 
                  + "}", ctClass));
        }

        // The registry is fetched with the same Wink prefix that addRegistration uses below, so
        // onReload sees exactly the servlets created in jrRegisterApplication. onReload returns
        // early when the context has no registrations. Otherwise it passes the path and provider
        // classes to every JrWinkServlet. It registers any Application subclass that has no
        // registration yet, inside the "was-no-isInitialized-check" monitor. For existing ones
        // that may change mapping and whose pattern is no longer mapped, it sets the new pattern
        // on the servlet config.
        ctClass.addMethod(CtNewMethod.make(
            "private static " + JrJaxRsServletRegistry.class.getName() + " jrGetRegistry(){" 
                + "  return " +  JrJaxRsServletRegistry.class.getName() + ".getInstance(\"" + WinkPlugin.PRODUCT_PREFIX_WINK + "\");"
                +"}",
            ctClass));


        // add onReload method which is called on changes in application classes
        ctClass.addMethod(CtNewMethod.make("public void onReload(Set classes, RebelServletContext ctx) {"
            + "  StopWatch sw = LoggerFactory.getInstance().createStopWatch(\"JAXRSServletContainerInitializer#onReload\");"
            + "  try {"
            + "    ServletContext servletContext = (ServletContext) ctx;"
            + "    Set providerClasses = getProviderClasses(classes);"
            + "    Set pathClasses = getPathClasses(classes);"
            + "    Set applicationClasses = getApplicationSubclasses(classes);"
            + "    Set defaultAppClasses = new HashSet();"
            + "    defaultAppClasses.addAll(pathClasses);"
            + "    defaultAppClasses.addAll(providerClasses);"
            + "    Collection registrations = jrGetRegistry().getRegistrationsByContext(ctx);"
            + "    if (registrations.isEmpty()) {"
            + "       return;"
            + "    }"
            + "    for (Iterator it = registrations.iterator(); it.hasNext();) {"
            + "      " + JrJaxRsServlet.class.getName() + " servlet = (" + JrJaxRsServlet.class.getName() + ")it.next();"
            + "      if (servlet instanceof " + JrWinkServlet.class.getName() + ") {"
            + "        " + JrWinkServlet.class.getName() + " winkServlet = (" + JrWinkServlet.class.getName() + ")servlet;"
            + "        winkServlet.updateScannedClasses(defaultAppClasses);"
            + "      }"
            + "    }"
            + "    if (!applicationClasses.isEmpty()) {"
            + "      Iterator itr = applicationClasses.iterator();"
            + "      while (itr.hasNext()) {"
            + "        Class applicationClazz = (Class)itr.next();"
            + "        if (jrGetRegistry().getRegistrationsByContextAndClass(ctx, applicationClazz).isEmpty() ) {"
            + "            LoggerFactory.getLogger(\"" + WinkPlugin.PRODUCT_PREFIX_WINK + "\").info(\"New Application class '{}' found in context '{}'\", applicationClazz, ctx);"
            + "            try {"
            + "               " + MonitorUtil.class.getName() + ".enter(\"was-no-isInitialized-check\");"
            + "              registerApplication(defaultAppClasses, (ServletContext)ctx, applicationClazz" + (was8502OrNewer ? ", jrIsRouter(servletContext)" : "") + ");"
            + "            } finally {"
            + "               " + MonitorUtil.class.getName() + ".exit(\"was-no-isInitialized-check\");"
            + "            }"
            + "        } else {"
            + "          Iterator regItr = jrGetRegistry().getRegistrationsByContextAndClass(ctx, applicationClazz).iterator();"
            + "          while (regItr.hasNext()) {"
            + "            " + JrJaxRsServlet.class.getName() + " servlet = (" + JrJaxRsServlet.class.getName() + ")regItr.next();"
            + "            if (servlet instanceof " + JrWinkServlet.class.getName() + ") {"
            + "              " + JrWinkServlet.class.getName() + " winkServlet = (" + JrWinkServlet.class.getName() + ")servlet;"
            + "              if (winkServlet.isCanChangeMapping()) {"
            + "                ServletRegistration preexistRegistration = servletContext.getServletRegistration(servlet.getServletName());"
            + "                String pattern = getURLPattern(servlet.getApplicationClass());"
            + "                boolean patternChanged = true;"
            + "                if (preexistRegistration != null && preexistRegistration.getMappings().contains(pattern)) {"
            + "                  patternChanged = false;"
            + "                }"
            + "                if (patternChanged) {"
            + "                  ServletConfig sconf = ((Servlet)winkServlet.getJrIBMRestServlet()).getServletConfig();"
            + "                  if (sconf == null) {"
            + "                    Object webAppConfig = ((IServletContext)servletContext).getWebAppConfig();"
            + "                    sconf = (ServletConfig)ReflectionUtil.invoke(webAppConfig, \"getServletInfo\", servlet.getServletName());"
            + "                  }"
            + "                 if (sconf != null) "
            + "                   (("+ WasRebelServletConfig.class.getName() +") sconf).rebelSetMapping(pattern);"
            + "                }"
            + "              }"
            + "            }"
            + "          }"
            + "        }"
            + "      }"
            + "    }"
            + "    jrSaveMetadataOnServletContext(servletContext);"
            + "  } finally {"
            + "    sw.stop();"
            + "  }"
            + "}", ctClass));

        // copy register application and instrument creation of IBMRestServlet
        CtMethod registerApplicationMethod = ctClass.getDeclaredMethod("registerApplication");
        // The copy keeps the original registerApplication logic under a new name before the
        // original body is replaced. Registrations made from onReload also run through the
        // replaced original.
        final CtMethod jrRegisterApplication = CtNewMethod.copy(registerApplicationMethod, "jrRegisterApplication", ctClass, null);
        ctClass.addMethod(jrRegisterApplication);

        // The original now delegates to the copy with all its arguments ($$). The finally block
        // clears the servlet stored by setJrWinkServlet on every return and every exception, so it
        // does not leak into a later registration.
        registerApplicationMethod.setBody("try {" +
                "  return jrRegisterApplication($$);" +
                "} finally {" + 
                InitializerHelper.class.getName() + ".unsetJrWinkServlet();" +
                "}");

        // Only the copy is instrumented, so the wrapper body stays a plain delegation.
        jrRegisterApplication.instrument(new ExprEditor()
            {
                public void edit(NewExpr e) throws CannotCompileException
                {
                  // Only constructor calls of IBMRestServlet are rewritten; every other new
                  // expression is left as it is.
                  if ("com.ibm.websphere.jaxrs.server.IBMRestServlet".equals(e.getClassName())) {
                      if (isIBMversion) {
                          cp.importPackage("com.ibm.ws.jaxrs.webcontainer");
                          // In this variant a JrWinkServlet is built and registered only when the
                          // first constructor argument is a JAXRSDefaultApplicationSubclassProxy.
                          // Any other argument gets the plain servlet with no registration.
                          e.replace("$_ = $proceed($$);" +
                              " if ($1 instanceof JAXRSDefaultApplicationSubclassProxy) {" +
                              "  JAXRSDefaultApplicationSubclassProxy proxy = (JAXRSDefaultApplicationSubclassProxy)$1;" +
                              "  JrWinkServlet jrWinkServlet = new JrWinkServlet(servletContext, $2, $1.getClass(), (JrIBMRestServlet)$_, (JrIBMRestClassesContainer)$1);" +
                                          InitializerHelper.class.getName() + ".setJrWinkServlet(jrWinkServlet);" +
                                          JrJaxRsServletRegistry.class.getName() + ".addRegistration(jrWinkServlet, \"" + WinkPlugin.PRODUCT_PREFIX_WINK + "\");" +
                              "}");
                      } else {
                          // The constructor receives a new HashSet built from its second argument
                          // instead of the caller's set. The resulting servlet is then wrapped
                          // with the third argument and the first, and registered.
                          e.replace("$_ = $proceed($1, new HashSet($2), $3);" +
                                  "JrWinkServlet jrWinkServlet = new JrWinkServlet(servletContext, $3, $1, (JrIBMRestServlet)$_);" +
                                  InitializerHelper.class.getName() + ".setJrWinkServlet(jrWinkServlet);" +
                                  JrJaxRsServletRegistry.class.getName() + ".addRegistration(jrWinkServlet, \"" + WinkPlugin.PRODUCT_PREFIX_WINK + "\");");
                      }

                  }
                }

                public void edit(MethodCall m) throws CannotCompileException
                {
                  // Each addMapping call inside the copy first calls setCanChangeMapping on
                  // InitializerHelper, then proceeds with the original arguments and result.
                  if ("addMapping".equals(m.getMethodName())) {
                     m.replace(InitializerHelper.class.getName() + ".setCanChangeMapping();" +
                             "$_ = $proceed($$);");
                  }
                }
                });
        
        if (was8502OrNewer) {
            // Runs at the start of the copy and stores the router flag ($4) for the servlet
            // context ($2). jrIsRouter reads this flag back when onReload registers a new
            // Application class.
            jrRegisterApplication.insertBefore("jrRouterInfoMap.put($2, Boolean.valueOf($4));");
        }
    }

    /**
     * Only called once saveMetadataOnServletContext is known to exist; otherwise getDeclaredMethod
     * would throw NotFoundException.
     */
    private boolean isWAS855OrOlder(CtClass ctClass) throws NotFoundException {
        return ctClass.getDeclaredMethod("saveMetadataOnServletContext").getParameterTypes().length == 3;
    }
    
    /**
     * A three-parameter registerApplication, or one whose fourth parameter is not the primitive
     * boolean, gives false.
     */
    private boolean isWas855OrNewer(CtClass ctClass) throws NotFoundException {
        CtClass[] types = ctClass.getDeclaredMethod("registerApplication").getParameterTypes();
        return (types.length == 4 && CtClass.booleanType.equals(types[3]));
    }

}
