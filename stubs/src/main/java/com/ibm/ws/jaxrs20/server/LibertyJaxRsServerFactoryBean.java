// Stand-in for Liberty's JAX-RS 2.0 server factory bean: initialising the application injects
// the servlet context into its @Context fields of that type.
package com.ibm.ws.jaxrs20.server;

import java.lang.reflect.Field;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;

public class LibertyJaxRsServerFactoryBean {

  private final ServletConfig servletConfig;
  private final Application application;

  public LibertyJaxRsServerFactoryBean(ServletConfig servletConfig, Application application) {
    this.servletConfig = servletConfig;
    this.application = application;
  }

  public void onApplicationInit() {
    injectContextApplication(application);
  }

  protected void injectContextApplication(Application app) {
    for (Field field : app.getClass().getDeclaredFields()) {
      // Only ServletContext fields that the application class itself declares are set; JAX-RS also
      // injects @Context setters and other context types.
      if (field.isAnnotationPresent(Context.class) && field.getType() == ServletContext.class) {
        field.setAccessible(true);
        try {
          field.set(app, servletConfig.getServletContext());
        }
        catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }
}
