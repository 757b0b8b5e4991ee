/*
 * Is the registry entry for an IBM servlet, holding that servlet, an optional class-holding proxy
 * and a flag for whether its URL mapping may be changed. updateScannedClasses sends newly found
 * classes to the proxy when one was given. Otherwise it sends them to the servlet itself when that
 * servlet can hold them.
 */
package org.apache.wink.server.internal;

import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.jaxrs.JrJaxRsServlet;

/**
 * The registry entry for an IBM RestServlet, with the proxy holding its classes where there is
 * one.
 */
public class JrWinkServlet extends JrJaxRsServlet {

  private final JrIBMRestServlet servlet;
  private final JrIBMRestClassesContainer proxy;
  /**
   * Volatile, so a value set by one thread is seen by reads on any other.
   */
  private volatile boolean canChangeMapping;

  public JrWinkServlet(ServletContext servletContext, String servletName, Class<?> applicationClass, JrIBMRestServlet servlet) {
    // The four-argument form has no proxy, so updates fall back to the servlet.
    this(servletContext, servletName, applicationClass, servlet, null);
  }

  public JrWinkServlet(ServletContext servletContext, String servletName, Class<?> applicationClass, JrIBMRestServlet servlet, JrIBMRestClassesContainer proxy) {
    super(servletContext, servletName, applicationClass);
    this.servlet = servlet;
    this.proxy = proxy;
  }

  public JrIBMRestServlet getJrIBMRestServlet() {
    return servlet;
  }

  public boolean isCanChangeMapping() {
    return canChangeMapping;
  }

  public void setCanChangeMapping(boolean canChangeMapping) {
    this.canChangeMapping = canChangeMapping;
  }

  public void updateScannedClasses(Set<Class<?>> classes) {
    // A proxy, when present, wins over the servlet; with neither a proxy nor a container servlet,
    // the classes are dropped without error.
    if (proxy != null) {
      proxy.updateScannedClasses(classes);
    }
    else if (servlet instanceof JrIBMRestClassesContainer) {
      ((JrIBMRestClassesContainer) servlet).updateScannedClasses(classes);
    }
  }
}
