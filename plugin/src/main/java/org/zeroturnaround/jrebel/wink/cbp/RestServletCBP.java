/*
 * Instruments the RestServlet class named in the log call so that the servlet checks for changed
 * classes on each request and rebuilds its request processor when needed. init builds a
 * WinkServletIdentity before its own body runs. After the body it sets up a class reload listener
 * and monitored resources for that identity. Before the service body, each request calls
 * checkAndReload: this first lets WinkHelper reload classes and then rebuilds the processor if a
 * reload is flagged. The identity is also handed to any JrDeploymentConfiguration that
 * createDeploymentConfiguration returns.
 */
package org.zeroturnaround.jrebel.wink.cbp;

import org.apache.wink.server.internal.JrRestServlet;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.wink.WinkPlugin;

public class RestServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

	/**
	 * One logger with the Wink product prefix is shared by all instances of this processor.
	 */
	private static final Logger LOG = LoggerFactory.getInstance().productPrefix(WinkPlugin.PRODUCT_PREFIX_WINK);

	/**
	 * Adds the identity field and the helper methods before patching init and service. The code
	 * inserted into those two methods calls jrBuildWinkServletIdentity and checkAndReload, which
	 * must already exist to compile.
	 */
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		LOG.log("Instrumenting class org.apache.wink.server.internal.servlet.RestServlet");

		cp.importPackage("javax.servlet");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.apache.wink.server.internal");
		cp.importPackage("org.zeroturnaround.jrebel.wink");

		// add field for WinkServletIdentity
		ctClass.addField(CtField.make("private WinkServletIdentity jrWinkServletIdentity;", ctClass));

		addReloadRequestProcessorMethod(cp, ctClass);
		patchServiceMethod(cp, ctClass);
		patchInitMethod(cp, ctClass);

		// pass the servlet identity on to the created DeploymentConfiguration
        ctClass.getDeclaredMethod("createDeploymentConfiguration").insertAfter(
                "if ($_ instanceof JrDeploymentConfiguration) {"
                        + "  ((JrDeploymentConfiguration)$_).jrSetWinkServletIdentity(jrGetWinkServletIdentity());"
                        + "}");
    }

	/**
	 * Besides the identity accessors, the reload method and checkAndReload, this adds the
	 * JrRestServlet interface to the class.
	 */
	private void addReloadRequestProcessorMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException,
			NotFoundException {
		LOG.trace("Adding method reloadRequestProcessorIfNeeded()");

		ctClass.addInterface(cp.get(JrRestServlet.class.getName()));

		// add method for accessing field jrWinkServletIdentity
		ctClass.addMethod(CtNewMethod.make("public WinkServletIdentity jrGetWinkServletIdentity() {"
				+ "   return jrWinkServletIdentity;"
				+ "}", ctClass));

		// The identity is built from the servlet context and the servlet's
		// "requestProcessorAttribute" init parameter.
		ctClass.addMethod(CtNewMethod.make("public WinkServletIdentity jrBuildWinkServletIdentity() {"
				+ "  return new WinkServletIdentity(getServletContext(), this.getInitParameter(\""
				+ "requestProcessorAttribute" + "\"));"
				+ "}", ctClass));

		// add method which recreates the request processor when a reload is needed
		ctClass.addMethod(CtNewMethod
				.make("private synchronized void reloadRequestProcessorIfNeeded() throws ServletException {"
				+ "    if (WinkHelper.isReloadNeeded(jrGetWinkServletIdentity())) {"
				+ "      WinkHelper.log(\"Reloading request processor\");"
				+ "      WinkHelper.onReload(jrGetWinkServletIdentity());"
				+ "      RequestProcessor requestProcessor;"
				+ "      try {"
				+ "        requestProcessor = createRequestProcessor();"
				+ "        if (requestProcessor == null) {"
				+ "          throw new IllegalStateException(\"Request processor could not be created\");"
				+ "        }"
				+ "        storeRequestProcessorOnServletContext(requestProcessor);"
				+ "      } catch (Exception e) {"
				+ "        throw new ServletException(e.getMessage(), e);"
				+ "      }"
				+ "      if (requestProcessor.getConfiguration().getServletConfig() == null) {"
				+ "        requestProcessor.getConfiguration().setServletConfig(getServletConfig());"
				+ "      }"
				+ "      if (requestProcessor.getConfiguration().getServletContext() == null) {"
				+ "        requestProcessor.getConfiguration().setServletContext(getServletContext());"
				+ "      }"
				+ "      WinkHelper.createClassReloadListener(jrGetWinkServletIdentity());"
				+ "    }"
				+ "}",
						ctClass));

		// The reload method above is synchronized, so only one request at a time runs the check
		// and the rebuild. A null processor or any creation failure becomes a ServletException. A
		// servlet config or context missing from the new processor's configuration is filled from
		// this servlet, and a fresh class reload listener is created afterwards.
		ctClass.addMethod(CtNewMethod
				.make("public void checkAndReload() { "
						+ "  WinkHelper.checkAndReloadClasses(jrGetWinkServletIdentity()); "
						+ "  reloadRequestProcessorIfNeeded();"
						+ "}", ctClass));
	}

	private void patchInitMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		LOG.trace("Patching method init()");

		CtMethod m = ctClass.getDeclaredMethod("init");
		// Set at the very start of init, so the identity exists before anything else in init runs.
		m.insertBefore(" jrWinkServletIdentity = jrBuildWinkServletIdentity();");
		// Runs after the original init body completes normally.
		m.insertAfter(" WinkHelper.createClassReloadListener(jrGetWinkServletIdentity()); "
                   + "WinkHelper.createMonitoredResources(jrGetWinkServletIdentity(), getServletContext());");
    }

	private void patchServiceMethod(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		LOG.trace("Patching method service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)");

		// Selects the service overload that takes the HTTP request and response types. Other
		// service overloads are left unpatched.
		CtClass[] params = cp.get(new String[] { "javax.servlet.http.HttpServletRequest",
				"javax.servlet.http.HttpServletResponse" });
		CtMethod m = ctClass.getDeclaredMethod("service", params);
		// The reload check runs before any request handling in this method.
		m.insertBefore("checkAndReload();");
	}

}
