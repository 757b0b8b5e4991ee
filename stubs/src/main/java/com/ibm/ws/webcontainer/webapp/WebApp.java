// Stand-in for WebSphere's web application: a ServletContext (spring-test's mock for most of the
// servlet API) whose addServlet and getServletRegistration work, and which the host's patch has
// made a RebelServletContext.
package com.ibm.ws.webcontainer.webapp;

import javax.servlet.Servlet;
import javax.servlet.ServletRegistration;

import org.springframework.mock.web.MockServletContext;
import org.zeroturnaround.javarebel.RebelServletContext;

import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;
import com.ibm.wsspi.webcontainer.webapp.WebAppConfig;

public class WebApp extends MockServletContext implements IServletContext, RebelServletContext {

  private final WebAppConfig webAppConfig = new WebAppConfig();

  public WebAppConfig getWebAppConfig() {
    return webAppConfig;
  }

  /** Null where a servlet of that name is already there, as the servlet API says. */
  public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
    if (webAppConfig.getServletInfo(servletName) != null) {
      return null;
    }
    // Keeps only the class name; the servlet API registers the given instance itself.
    ServletConfig config = new ServletConfig(this, servletName, servlet.getClass().getName());
    webAppConfig.addServletInfo(config);
    return config;
  }

  public ServletRegistration getServletRegistration(String servletName) {
    return (ServletConfig) webAppConfig.getServletInfo(servletName);
  }
}
