// Stand-in for WebSphere's servlet configuration interface.
package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletConfig;

public interface IServletConfig extends ServletConfig {
}
