// Stand-in for Liberty's module description: its container.
package com.ibm.ws.container.service.app.deploy;

import com.ibm.wsspi.adaptable.module.Container;

public class ModuleInfo {

  private final Container container;

  public ModuleInfo(Container container) {
    this.container = container;
  }

  public Container getContainer() {
    return container;
  }
}
