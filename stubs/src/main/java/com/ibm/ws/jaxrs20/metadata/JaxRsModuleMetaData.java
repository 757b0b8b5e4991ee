// Stand-in for Liberty's JAX-RS 2.0 module metadata: the application's loader and container.
package com.ibm.ws.jaxrs20.metadata;

import com.ibm.ws.container.service.app.deploy.ModuleInfo;
import com.ibm.wsspi.adaptable.module.Container;

public class JaxRsModuleMetaData {

  private final ClassLoader appContextClassLoader;
  private final ModuleInfo moduleInfo;

  public JaxRsModuleMetaData(ClassLoader appContextClassLoader, Container moduleContainer) {
    this.appContextClassLoader = appContextClassLoader;
    this.moduleInfo = new ModuleInfo(moduleContainer);
  }

  public ClassLoader getAppContextClassLoader() {
    return appContextClassLoader;
  }

  public Container getModuleContainer() {
    return moduleInfo.getContainer();
  }

  public ModuleInfo getModuleInfo() {
    return moduleInfo;
  }
}
