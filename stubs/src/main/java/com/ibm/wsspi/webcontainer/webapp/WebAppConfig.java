// Stand-in for WebSphere's web application configuration: the servlets' configs by name.
package com.ibm.wsspi.webcontainer.webapp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.wsspi.webcontainer.servlet.IServletConfig;

public class WebAppConfig {

  private final Map<String, IServletConfig> servletInfos = new ConcurrentHashMap<String, IServletConfig>();

  public IServletConfig getServletInfo(String servletName) {
    return servletInfos.get(servletName);
  }

  public void addServletInfo(IServletConfig config) {
    servletInfos.put(config.getServletName(), config);
  }
}
