// Stand-in for WebSphere's web application interface: its configuration.
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletContext;

import com.ibm.wsspi.webcontainer.webapp.WebAppConfig;

public interface IServletContext extends ServletContext {

  WebAppConfig getWebAppConfig();
}
