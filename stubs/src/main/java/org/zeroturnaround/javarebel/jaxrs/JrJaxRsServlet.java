// Stand-in for the host agent's SDK: a JAX-RS servlet the host tracks, with its web application.
package org.zeroturnaround.javarebel.jaxrs;

import javax.servlet.ServletContext;

public class JrJaxRsServlet {

  private final ServletContext servletContext;
  private final String servletName;
  private final Class<?> applicationClass;

  public JrJaxRsServlet(ServletContext servletContext, String servletName, Class<?> applicationClass) {
    this.servletContext = servletContext;
    this.servletName = servletName;
    this.applicationClass = applicationClass;
  }

  public ServletContext getServletContext() {
    return servletContext;
  }

  public String getServletName() {
    return servletName;
  }

  public Class<?> getApplicationClass() {
    return applicationClass;
  }
}
