// Stand-in for WebSphere's JAX-RS 1.1 servlet, a Wink RestServlet serving one Application
// subclass with the resource and provider classes the server scanned. Its request processor is
// kept on the servlet context under its own attribute.
package com.ibm.websphere.jaxrs.server;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;

import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.RequestProcessor;
import org.apache.wink.server.internal.servlet.RestServlet;

import com.ibm.ws.jaxrs.webcontainer.JAXRSDefaultApplicationSubclassProxy;

public class IBMRestServlet extends RestServlet {

  private final Class<?> appClass;
  private String requestProcessAttribute;
  private Set<Class<?>> scannedClasses;

  public IBMRestServlet(Class<?> appClass, Set<Class<?>> classes, String servletName) {
    this.appClass = appClass;
    this.scannedClasses = classes;
    this.requestProcessAttribute = RequestProcessor.class.getName() + "." + servletName;
  }

  public String getInitParameter(String name) {
    return "requestProcessorAttribute".equals(name) ? requestProcessAttribute : super.getInitParameter(name);
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    super.service(request, response);
  }

  protected DeploymentConfiguration createDeploymentConfiguration() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    return super.createDeploymentConfiguration();
  }

  protected Application getApplication() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    return new JAXRSDefaultApplicationSubclassProxy((Application) appClass.newInstance(), scannedClasses);
  }
}
