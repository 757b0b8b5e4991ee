// Stand-in for WebSphere's JAX-RS 1.1 ServletContainerInitializer (the newer variant, with
// saveMetadataOnServletContext(ServletContext) and a four-parameter registerApplication): one
// IBMRestServlet per Application subclass, mapped at its @ApplicationPath. Compiled with debug
// info: generated code reads the local servletContext by name.
package com.ibm.ws.jaxrs.webcontainer;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContainerInitializer;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.ext.Provider;

import com.ibm.websphere.jaxrs.server.IBMRestServlet;

public class JAXRSServletContainerInitializer implements ServletContainerInitializer {

  /** The servlet context attribute listing the names of the servlets registered here. */
  public static final String SERVLETS_ATTRIBUTE = JAXRSServletContainerInitializer.class.getName() + ".servlets";

  private final Set<String> servletNames = new HashSet<String>();

  public void onStartup(Set<Class<?>> classes, ServletContext servletContext) {
    Set<Class<?>> resourceClasses = getPathClasses(classes);
    resourceClasses.addAll(getProviderClasses(classes));
    for (Class<?> appClass : getApplicationSubclasses(classes)) {
      registerApplication(resourceClasses, servletContext, appClass, false);
    }
    saveMetadataOnServletContext(servletContext);
  }

  protected void saveMetadataOnServletContext(ServletContext servletContext) {
    servletContext.setAttribute(SERVLETS_ATTRIBUTE, new HashSet<String>(servletNames));
  }

  /** router: whether a routing servlet fronts the application; this stand-in has none. */
  protected void registerApplication(Set<Class<?>> classes, ServletContext servletContext, Class<?> appClass, boolean router) {
    String name = appClass.getName();
    IBMRestServlet servlet = new IBMRestServlet(appClass, classes, name);
    ServletRegistration.Dynamic registration = servletContext.addServlet(name, servlet);
    registration.addMapping(getURLPattern(appClass));
    servletNames.add(name);
  }

  protected Set<Class<?>> getProviderClasses(Set<Class<?>> classes) {
    return annotated(classes, Provider.class);
  }

  protected Set<Class<?>> getPathClasses(Set<Class<?>> classes) {
    return annotated(classes, Path.class);
  }

  private static Set<Class<?>> annotated(Set<Class<?>> classes, Class<? extends Annotation> annotation) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Class<?> klass : classes) {
      if (klass.isAnnotationPresent(annotation)) {
        result.add(klass);
      }
    }
    return result;
  }

  protected Set<Class<?>> getApplicationSubclasses(Set<Class<?>> classes) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Class<?> klass : classes) {
      if (Application.class.isAssignableFrom(klass) && klass != Application.class) {
        result.add(klass);
      }
    }
    return result;
  }

  /** "/" + the @ApplicationPath value + "/*", e.g. "api" gives "/api/*". */
  protected String getURLPattern(Class<?> appClass) {
    String path = appClass.getAnnotation(ApplicationPath.class).value();
    return (path.startsWith("/") ? "" : "/") + (path.endsWith("/") ? path : path + "/") + "*";
  }
}
