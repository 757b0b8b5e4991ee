// Stand-in for Liberty's JAX-RS 2.0 web endpoint: init creates the application and lets the
// server factory bean initialise it.
package com.ibm.ws.jaxrs20.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.ws.rs.core.Application;

import com.ibm.ws.jaxrs20.endpoint.AbstractJaxRsWebEndpoint;
import com.ibm.ws.jaxrs20.metadata.EndpointInfo;
import com.ibm.ws.jaxrs20.metadata.JaxRsModuleMetaData;

public class JaxRsWebEndpointImpl extends AbstractJaxRsWebEndpoint {

  private LibertyJaxRsServerFactoryBean serverFactoryBean;

  public JaxRsWebEndpointImpl(EndpointInfo endpointInfo, JaxRsModuleMetaData jaxRsModuleMetaData) {
    super(endpointInfo, jaxRsModuleMetaData);
  }

  public void init(ServletConfig servletConfig) throws ServletException {
    this.servletConfig = servletConfig;
    try {
      Class<?> appClass = jaxRsModuleMetaData.getAppContextClassLoader().loadClass(endpointInfo.getAppClassName());
      serverFactoryBean = new LibertyJaxRsServerFactoryBean(servletConfig, (Application) appClass.newInstance());
    }
    catch (ReflectiveOperationException e) {
      throw new ServletException(e);
    }
    serverFactoryBean.onApplicationInit();
  }
}
