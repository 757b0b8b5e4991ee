// Stand-in for Liberty's JAX-RS 2.0 endpoint description.
package com.ibm.ws.jaxrs20.metadata;

import java.util.HashSet;
import java.util.Set;

public class EndpointInfo {

  private final String servletName;
  private final String appClassName;
  private String appPath;
  private String address;
  private final Set<String> providerAndPathClassNames = new HashSet<String>();

  public EndpointInfo(String servletName, String appClassName, String appPath) {
    this.servletName = servletName;
    this.appClassName = appClassName;
    this.appPath = appPath;
  }

  public String getServletName() {
    return servletName;
  }

  public String getAppClassName() {
    return appClassName;
  }

  public String getAppPath() {
    return appPath;
  }

  public Set<String> getProviderAndPathClassNames() {
    return providerAndPathClassNames;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
