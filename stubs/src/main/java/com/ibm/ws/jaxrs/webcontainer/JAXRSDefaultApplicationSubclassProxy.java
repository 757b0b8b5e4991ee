// Stand-in for WebSphere's JAX-RS 1.1 proxy around an Application subclass: it answers the
// classes the server scanned.
package com.ibm.ws.jaxrs.webcontainer;

import java.util.Set;

import javax.ws.rs.core.Application;

public class JAXRSDefaultApplicationSubclassProxy extends Application {

  private final Application application;
  private final Set<Class<?>> classes;

  public JAXRSDefaultApplicationSubclassProxy(Application application, Set<Class<?>> classes) {
    this.application = application;
    this.classes = classes;
  }

  public Set<Class<?>> getClasses() {
    return classes;
  }

  public Set<Object> getSingletons() {
    return application.getSingletons();
  }
}
