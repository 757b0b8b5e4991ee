// Stand-in for Liberty's JAX-RS 2.0 web endpoint base: its endpoint info, module and servlet.
package com.ibm.ws.jaxrs20.endpoint;

import javax.servlet.ServletConfig;

import com.ibm.ws.jaxrs20.metadata.EndpointInfo;
import com.ibm.ws.jaxrs20.metadata.JaxRsModuleMetaData;

public abstract class AbstractJaxRsWebEndpoint {

  protected final EndpointInfo endpointInfo;
  protected final JaxRsModuleMetaData jaxRsModuleMetaData;
  protected ServletConfig servletConfig;

  protected AbstractJaxRsWebEndpoint(EndpointInfo endpointInfo, JaxRsModuleMetaData jaxRsModuleMetaData) {
    this.endpointInfo = endpointInfo;
    this.jaxRsModuleMetaData = jaxRsModuleMetaData;
  }

  /** The address of an application path: "api/*" gives "/api/". */
  public void setEndpointInfoAddress(String path) {
    if (path.endsWith("/*")) {
      path = path.substring(0, path.length() - 1);
    }
    endpointInfo.setAddress(path.startsWith("/") ? path : "/" + path);
  }
}
